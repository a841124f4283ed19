/*
 * An AppCompat edit text that draws a white rule under each text line and keeps drawing rules down
 * to fill the view when the text is short.
 */
package com.zenrelix.voicerecorder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class LinedEditText extends androidx.appcompat.widget.AppCompatEditText {

  private Rect bounds;
  private Paint linePaint;

  public LinedEditText(Context context, AttributeSet attrs) {
    super(context, attrs);

    bounds = new Rect();
    linePaint = new Paint();
    linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    linePaint.setColor(Color.WHITE);
  }

  @Override protected void onDraw(Canvas canvas) {

    // Enough rules to fill the height, e.g. 400 px / 40 px = 10, or more if the text already has
    // more lines.
    int count = getHeight() / getLineHeight();
    if (getLineCount() > count) count = getLineCount();

    Rect others = bounds;
    Paint paint = linePaint;
    // Baseline of the first line; that line's left and right edges are reused for every rule.
    int baseline = getLineBounds(0, others);

    for (int i = 0; i < count; i++) {

      canvas.drawLine(others.left, baseline + 1, others.right, baseline + 1, paint);
      baseline += getLineHeight();
    }

    // Drawn after the rules so the text sits on top of them.
    super.onDraw(canvas);
  }
}
