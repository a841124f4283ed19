package com.zenrelix.voicerecorder.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.zenrelix.voicerecorder.R;

public class RoundedBackgroundSpan extends ReplacementSpan {
    private int radius = 24; // corner radius
    private int padding = 8; // padding around the text
    private int backgroundColor = 0;
    private int textColor = 0;

    public RoundedBackgroundSpan(Context context) {
        super();
        backgroundColor = context.getResources().getColor(R.color.color_orange);
        textColor = context.getResources().getColor(R.color.white);
        // These dp-based pixel values replace the field defaults.
        radius = UiUtil.dpToPx(context, 16);
        padding = UiUtil.dpToPx(context, 8);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Compute the width of the text
        Rect bounds = new Rect(); // Get the bounds of the text
        paint.getTextBounds(text.toString(), start, end, bounds);

        // Background rectangle around the text
        RectF rect = new RectF(x + padding, top, x + bounds.width() + padding * 3, bottom);

        // Draw the rounded background
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // Draw the text on top of the background
        paint.setColor(textColor);
        // drawText takes a baseline, so this treats the bounds height as lying above it. Example:
        // top 0, bottom 60 and height 30 give textHeight 30 and a baseline at 45.
        int textHeight = bottom - top - bounds.height();
        int yPos = bottom - textHeight/2; // Adjust Y to fit the box
        canvas.drawText(text, start, end, x + padding * 2, yPos, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Width of the text plus the padding used when drawing
        return Math.round(paint.measureText(text, start, end)) + padding * 3;
    }
}
