/*
 * Shows an audio level in an ImageView by picking one of twelve signal drawables and animating
 * from the previous level to the new one. Between start() and stop(), each feedSample runs a
 * sample through AudioMeter and calls animateTo. animateTo cancels the running animation, sets
 * fromValue to the old target and starts a fresh ValueAnimator toward the new level. stop()
 * animates back to 0, and the end listener then swaps in ic_speaker_0 once running is false.
 */
package com.zenrelix.voicerecorder.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.zenrelix.voicerecorder.R;

public class SpeakerValueAnimation {
    /**
     * Indexes 0 to 11 run from the empty signal to the full one; ic_signal_9 fills two slots.
     */
    private Drawable frames[];
    private ValueAnimator animator;
    private ImageView imageView;
    private double fromValue;
    private double toValue;
    private long duration;
    /**
     * The Handler is created on the constructing thread's looper.
     */
    private Handler handler = new Handler();
    private AudioMeter audioMeter = new AudioMeter();
    private boolean running;

    public SpeakerValueAnimation(Context ctx, ImageView imageView, long duration, float steps) {
        fromValue = 0.0f;
        toValue = 1.0f;
        running = false;

        Resources res = ctx.getResources();


        this.frames = new Drawable[]{
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_0, null),
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_1M, null),
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_2M, null),
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_3M, null),
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_4M, null),
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_5M, null),
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_6M, null),
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_7M, null),
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_8, null),
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_9, null),
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_9, null),
                ResourcesCompat.getDrawable(res, R.drawable.ic_signal_10, null)
        };
        this.imageView = imageView;
        this.duration = duration;
        createAnimator(steps);
    }

    /**
     * Each call builds a new animator from 0 to 1 over the stored duration; the fraction is mapped
     * to a level in onAnimationFrame.
     */
    private void createAnimator(float steps) {

        animator = ValueAnimator.ofFloat(0, 1.0f);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> onAnimationFrame(animation));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only after stop() does the finished animation leave the speaker icon in place of
                // the last signal frame; while running, the last frame stays.
                if(!running) {
                    imageView.setImageResource(R.drawable.ic_speaker_0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }
    private void onAnimationFrame(ValueAnimator animation) {
        float v = (float)animation.getAnimatedValue();
        // Example: fromValue 0.2, toValue 0.8 and fraction 0.5 give r 0.5, so d = (int)(0.5 * 11)
        // = 5, which selects ic_signal_5M. r 1.0 selects index 11, ic_signal_10.
        double r =  (fromValue + v * (toValue - fromValue));
        int d = (int)(r * (frames.length - 1));
        imageView.setImageDrawable(frames[d]);
    }

    public void feedSample(short v) {
        // Samples that arrive before start() or after stop() are dropped and never reach the
        // meter.
        if(!running) {
            return;
        }
        audioMeter.updateLevel(v);
        double d = audioMeter.getLevel();
        float steps = 1.0f;
        animateTo(d, steps);
    }

    public void animateTo(double value, float steps) {
        cancelAnimation();
        // The range check keeps the frame index in 0 to 11. An out-of-range value leaves the
        // animation cancelled, with fromValue moved to the old target and no new animation
        // started.
        if(value >= 0.0f && value <= 1.0f) {
            toValue = value;
            createAnimator(steps);
            animator.start();
        }
    }

    public void start() {
        // A second start while running changes nothing. Otherwise both ends and the meter are
        // reset, so the first animation begins at frame 0.
        if(!running) {
            running = true;
            fromValue = 0;
            toValue = 0;
            audioMeter.reset();
        }
    }

    public void cancelAnimation() {
        animator.cancel();
        // The next animation starts from the old target rather than from the frame shown when it
        // was cancelled, so the image can jump.
        fromValue = toValue;
    }

    public void stop() {
        // Calling stop while stopped does nothing. The fall back to 0 runs with running already
        // false, so its end shows the speaker icon.
        if(running) {
            running = false;
            animateTo(0.0, 1.0f);
        }
    }
}
