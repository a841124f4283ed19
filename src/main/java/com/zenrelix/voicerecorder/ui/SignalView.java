/*
 * Draws a vertical level bar whose top follows a smoothed signal level on a logarithmic scale,
 * plus an optional horizontal threshold line the user can drag. onNewData updates the level, and a
 * repeating ValueAnimator created in onSizeChanged calls invalidate on each frame, so onDraw
 * repaints all the time. onSizeChanged must run before the first real draw because it creates
 * barRect and the striped bar shader. When MainAppData reports auto pause/restart as on, the
 * line's y position is turned back into a volume by positionToVolume and stored as MainAppData's
 * display scale, on the first draw and on every touch.
 */
package com.zenrelix.voicerecorder.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.util.MainAppData;

public class SignalView extends View implements ValueAnimator.AnimatorUpdateListener {
    private double level;
    private RectF barRect;
    private Paint barPaint;
    private Paint linePaint;
    private ValueAnimator animator;
    /**
     * Sentinel meaning the line has not been placed yet; onDraw replaces it on first use.
     */
    private float lineY = -Float.MAX_VALUE;
    private int height;
    private int bottomY;
    public boolean resetRequested;

    /**
     * ln(0.01) is about -4.605. Dividing ln(level) by it maps level 1.0 to y 0 (the top) and level
     * 0.01 to three quarters of the height.
     */
    private static final float logMinLevel = (float) Math.log(0.01);

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.GREEN);
        linePaint.setStrokeWidth(4);
    }

    /**
     * Smooths the level: it rises faster than it falls. From 0 to 1 the level becomes 0.2, and
     * from 1 to 0 it becomes 0.9.
     */
    public void onNewData(double signal) {
        // A signal equal to the current level takes the else branch and leaves the level
        // unchanged.
        if (level < signal) {
            level = (level * 4 + signal) / 5;
        } else {
            level = (level * 9 + signal) / 10;
        }
    }

    /**
     * Inverse of the mapping in onDraw: the result is 0.01 raised to y / (3*height/4). With height
     * 400 the scale is 300, so y 0 gives 1.0, y 150 gives 0.1 and y 300 gives 0.01.
     */
    private double positionToVolume(float y) {
        float v = y / (3 * height / 4);
        // 1 - min 0 - max
        Log.d("SignalDebug", "s " + Math.pow(Math.E, v * logMinLevel));
        return Math.pow(Math.E, v * logMinLevel);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A reset zeroes the level and draws neither bar nor line for this frame; clearing the
        // flag lets the next frame draw normally from level 0.
        if(resetRequested) {
            level = 0;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST_OVER);
            resetRequested = false;
            return;
        }
        if(barPaint != null) {
            barPaint.setStyle(Paint.Style.FILL);
            int heightPx = 3 * height / 4;
            // Example: level 0.1 gives ln 0.1 / ln 0.01 = 0.5, so with a 300 px scale the bar top
            // is 150. A level above 1 gives a negative y, which the clamp below pins to 0.
            float y = (float)(Math.log(level) / logMinLevel);
            barRect.top = heightPx * y;
            if (barRect.top < 0) {
                barRect.top = 0;
            }
            canvas.drawRoundRect(barRect, 3, 3, barPaint);
        }
        boolean autoLine = MainAppData.getInstance().isAutoPauseRestart();
        if(autoLine) {
            if(lineY == -Float.MAX_VALUE) {
                // The first placement is 90% of the way down; with bottomY 400 the integer math
                // gives 400 - 40 = 360.
                lineY = bottomY - (bottomY / 10);
                MainAppData.getInstance().setDisplayScale(positionToVolume(lineY));
            }
            if(linePaint != null) {
                canvas.drawLine(0, lineY, canvas.getWidth(), lineY, linePaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The sizes are taken from both specs whatever their mode, so the view has no default size
        // of its own.
        int wm = MeasureSpec.getSize(widthMeasureSpec);
        int hm = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(wm, hm);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        height = h;
        // The gradient runs from timeline_gradient_end at the top to timeline_gradient_start at
        // the bottom of the view.
        int[] colors = {getResources().getColor(R.color.timeline_gradient_end), getResources().getColor(R.color.timeline_gradient_start)};
        LinearGradient lgColor = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.CLAMP);

        if (w > 0 && height > 0) {
            if (barPaint != null) {
                barPaint.setShader(lgColor);
                Bitmap bm;
                try {
                    bm = Bitmap.createBitmap(
                            w, height, Bitmap.Config.ARGB_8888);
                    Canvas ca = new Canvas(bm);
                    // Horizontal lines every 3 px, painted with the gradient, are drawn into a
                    // full-size bitmap. That bitmap then replaces the gradient as the bar's
                    // shader, so the bar shows as colored stripes cut to barRect.
                    for (int i = 0; i <= bm.getHeight(); i += 3) {
                        ca.drawLine(0, i, bm.getWidth(), i, barPaint);

                    }
                    bottomY = ca.getHeight();
                    BitmapShader pattern = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    barPaint.setShader(pattern);
                } catch(Exception e) {
                    bottomY = height;
                }

            } else {
                bottomY = h;
            }

            barRect = new RectF(0, 0, w, height);
            // The old animator is cancelled so that only one frame driver runs after a resize. Its
            // values 0 to 10000 are never read; it serves only as an endless tick that calls
            // onAnimationUpdate.
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofInt(0, 10000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setDuration(10000);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(this);
            animator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the ticker that onDetachedFromWindow cancelled when the view is attached again.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        boolean res = true;
        int action = event.getAction();
        // Down, up and move all move the line to the touch y, capped at bottomY, and update the
        // display scale even while the line is hidden. Other actions change nothing, yet every
        // event is still reported as handled.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                lineY = event.getY();
                lineY = lineY < bottomY ? lineY : bottomY;
                MainAppData.getInstance().setDisplayScale(positionToVolume(lineY));
                invalidate();

        }
        return res;
    }
}
