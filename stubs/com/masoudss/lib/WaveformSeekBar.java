/*
 * Draws a plain waveform in fixed colours, with progress fixed to the range 0 to 100; the
 * library's settings for wave width, gap, corner radius and maximum progress are not offered here.
 */
package com.masoudss.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

/**
 * Stand-in for the WaveformSeekBar view, because com.github.massoudss:waveformSeekBar is not
 * served. Draws the given samples as bars scaled to the largest one, the played part in its own
 * colour, with markers at their percent positions; progress runs from 0 to 100, and a touch
 * moves it and tells the listener.
 */
public class WaveformSeekBar extends View {

    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] sample = new int[0];
    private Map<Float, String> markers;
    private float progress;
    private SeekBarOnProgressChanged listener;

    public WaveformSeekBar(Context context) {
        this(context, null);
    }

    public WaveformSeekBar(Context context, AttributeSet attrs) {
        // The attributes go only to View, so wave colours or sizes set in a layout have no effect
        // here, whereas the library reads its own styled attributes.
        super(context, attrs);
        playedPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        restPaint.setColor(Color.LTGRAY);
        markerPaint.setColor(Color.DKGRAY);
        markerPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setSample(int[] sample) {
        this.sample = sample;
        invalidate();
    }

    /** Labels keyed by their position in percent. */
    public void setMarker(Map<Float, String> markers) {
        this.markers = markers;
        invalidate();
    }

    public void setProgress(float progress) {
        setProgress(progress, false);
    }

    public void setOnProgressChanged(SeekBarOnProgressChanged listener) {
        this.listener = listener;
    }

    private void setProgress(float progress, boolean fromUser) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, this.progress, fromUser);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (sample.length > 0 && width > 0) {
            int max = 1;
            for (int value : sample) {
                max = Math.max(max, value);
            }
            float barWidth = width / sample.length;
            float centerY = getPaddingTop() + height / 2f;
            float playedX = getPaddingLeft() + width * progress / 100f;
            for (int i = 0; i < sample.length; i++) {
                float left = getPaddingLeft() + i * barWidth;
                float half = Math.max(1f, height / 2f * sample[i] / max);
                canvas.drawRect(left, centerY - half, left + Math.max(1f, barWidth * 0.7f), centerY + half,
                        left < playedX ? playedPaint : restPaint);
            }
        }
        if (markers != null) {
            for (Map.Entry<Float, String> marker : markers.entrySet()) {
                float x = getPaddingLeft() + width * marker.getKey() / 100f;
                canvas.drawLine(x, getPaddingTop(), x, getPaddingTop() + height, markerPaint);
                canvas.drawText(marker.getValue(), x + 2f, getPaddingTop() - markerPaint.ascent(), markerPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (!isEnabled() || width <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                setProgress((event.getX() - getPaddingLeft()) * 100f / width, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
