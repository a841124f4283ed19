/*
 * Draws a live level meter: a bar rising from the bottom whose top follows a smoothed signal on a
 * logarithmic scale, plus a draggable threshold line while skip-silence is on. onSizeChanged
 * builds a gradient bitmap shader for the bar and starts an endless animator whose every tick
 * calls invalidate, so onDraw repaints continuously. Callers feed levels through onNewData.
 * Dragging the line converts its y position back into a signal value and stores it in MainAppData,
 * using the inverse of the mapping onDraw uses.
 */
package com.zenrelix.voicerecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.ValueAnimator;

public class SignalView extends View implements ValueAnimator.AnimatorUpdateListener {
    @SuppressWarnings("unused")
    private static String TAG = "SignalView";
    private ValueAnimator animator;
    private BitmapShader shader;
    private Paint signalPaint;
    private Paint limitPaint;
    private RectF rect;
    private int width;
    private int height;
    /**
     * Set to the view height in onSizeChanged; it is the lowest point the threshold line can be
     * dragged to.
     */
    private int min;
    /**
     * Smoothed level written by onNewData; onDraw puts the bar top at 0 for a level of 1 and at
     * three quarters of the height for 0.01.
     */
    private double signal;
    /**
     * Sentinel meaning the threshold line has not been placed yet; the first skip-silence draw
     * replaces it with a default.
     */
    private float yPosition = -Float.MAX_VALUE;
    // exponential curve   y = e^(mx)
    private static final float SCALE = (float) Math.log(0.01);
    /**
     * Read only by onTouchEvent as the upper clamp for the line's y; it starts at 0, and onDraw
     * declares its own local of the same name.
     */
    private int max = 0;
    /**
     * Public flag: when set, the next onDraw wipes the view and resets the level instead of
     * drawing.
     */
    public boolean clearCanvas = false;

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever their mode, so the view fills the space it is offered.
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        // Vertical gradient from the signal_0 colour at the top to signal_100 at the bottom,
        // clamped beyond those edges.
        int [] colours = {getResources().getColor(R.color.signal_0), getResources().getColor(R.color.signal_100)};
        LinearGradient gradient = new LinearGradient(0, 0, 0, height, colours, null, Shader.TileMode.CLAMP);
        // Bitmap.createBitmap rejects a zero width or height. signalPaint and rect stay null until
        // a nonzero size arrives, and onDraw uses both unchecked.
        if (width > 0 && height > 0) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);
            signalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            signalPaint.setShader(gradient);
            signalPaint.setStrokeWidth(20f);
            // Horizontal lines every 3 px with a 20 px stroke overlap, so they paint the bitmap
            // with the gradient top to bottom.
            for (int i = 0; i<= bitmap.getHeight(); i+=3) {
                bitmapCanvas.drawLine(0, i, bitmap.getWidth(), i, signalPaint);
            }

            // From here on signalPaint draws from the prebuilt bitmap, so the bar shows the colour
            // for its height.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            signalPaint.setShader(shader);
            // Spans the whole view; onDraw moves only its top, so the bar always reaches the
            // bottom edge.
            rect = new RectF(0, 0, width, height);

            limitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            limitPaint.setColor(getResources().getColor((R.color.progress_bar_green)));
            limitPaint.setStrokeWidth(getResources().getDimension(R.dimen.silence_line_height));

            // Each size change creates and starts a new infinite animator, cancelling the
            // previous one.
            if (animator != null) {
                animator.cancel();
            }
            // The animated values are never read; the animator only supplies a steady stream of
            // frame callbacks.
            animator = ValueAnimator.ofInt(0, 10000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setDuration(10000);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(this);
            animator.start();
            // Equals the view height, because the bitmap was created at that size.
            min = bitmapCanvas.getHeight();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each animator frame forces a repaint, which picks up whatever onNewData stored since the
        // last one.
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes redrawing when the view is attached again after onDetachedFromWindow cancelled
        // the animator.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless invalidate loop so a detached view is not repainted.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing for one frame. signal is zeroed so smoothing starts again from nothing.
        if(clearCanvas) {
            signal = 0;
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            clearCanvas = false;
        } else {
            signalPaint.setStyle(Paint.Style.FILL);
            int max = height * 3 / 4; // Use 3/4 of layout height only
            // Divides by SCALE, which is ln(0.01). Signal 0.1 gives ln 0.1 / ln 0.01 = 0.5; with
            // height 400, max is 300 and top is 150. Signal 0 gives +Infinity, which pushes the
            // top past the view's bottom edge.
            float v = (float) (Math.log(signal) / SCALE);
            rect.top = max * v;
            // Levels above 1 give a negative v; clamping keeps the bar inside the view.
            if (rect.top < 0) {
                rect.top = 0;
            }
            canvas.drawRoundRect(rect, 3, 3, signalPaint);
            // On the first draw the line defaults to two thirds of the height, and its signal
            // value is published at once. With height 400 this gives 400 - 133 = 267, and 267/300
            // = 0.89 maps to about 0.0166.
            if (MainAppData.getInstance().isSkipSilence()) {
                if (yPosition == -Float.MAX_VALUE) {
                    yPosition = min - min / 3;
                    MainAppData.getInstance().setSignal(calculateSignalStrengthFromCanvas(yPosition));
                }
                canvas.drawLine(0, yPosition, canvas.getWidth(), yPosition, limitPaint);
            }
        }
    }

    public void onNewData(double signal) {
        // Smooth the signal: it rises faster than it falls.
        if (this.signal < signal) {
            // Rising moves 1/5 of the gap and falling only 1/10. From 0, an input of 1 gives 0.2;
            // a following input of 0 gives 0.18.
            this.signal = (this.signal * 4 + signal) / 5;
        } else {
            this.signal = (this.signal * 9 + signal) / 10;
        }
    }

    public void clearCanvas() {
        // Only sets the flag; the wipe happens on the next animator-driven draw.
        clearCanvas = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // fall through
            case MotionEvent.ACTION_MOVE:
                // fall through
            case MotionEvent.ACTION_UP:
                // Down, move and up are all handled the same way, so the line follows the finger
                // and settles where it is released.
                yPosition = event.getY();
                // Keeps y between the max field and min, the view's bottom edge.
                if(yPosition < max) {
                    yPosition = max;
                }
                if (yPosition > min) {
                    yPosition = min;
                }
                // Stores the level matching the new line position, then repaints to show the line
                // there.
                MainAppData.getInstance().setSignal(calculateSignalStrengthFromCanvas(yPosition));
                invalidate();
                break;
            default:
                break;
        }
        // Returning true for every event keeps this view receiving the rest of each gesture.
        return true;
    }

    private double calculateSignalStrengthFromCanvas(float yPosition) {
        // Inverts onDraw's mapping with the same integer three-quarter height. With height 400, y
        // 150 gives 0.5, and e^(ln 0.01 × 0.5) = 0.1.
        float h = yPosition / (height * 3 / 4);
        double signal = Math.pow(Math.E, SCALE * h);
        return signal;
    }
}
