/*
 * A text view that fades its alpha from 0 to 1 and back, 800 ms each way, for as long as it is
 * visible. Setting the visibility starts or cancels the animation, and detaching from the window
 * cancels it.
 */
package com.zenrelix.voicerecorder.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

public class BlinkingTextView extends AppCompatTextView {
    private ValueAnimator animator;

    public BlinkingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    private void initAnimator() {
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setDuration(800);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Each frame sets the alpha from the animated value, and cancelling leaves the last
        // applied alpha in place.
        animator.addUpdateListener(animation -> applyAnimatedAlpha(animation));
    }

    private void applyAnimatedAlpha(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        setAlpha(value);
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animator.cancel();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            animator.start();
        } else {
            animator.cancel();
        }
    }

    /**
     * Both constructors must call initAnimator, since setVisibility and onDetachedFromWindow use
     * the animator.
     */
    public BlinkingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator();
    }
}
