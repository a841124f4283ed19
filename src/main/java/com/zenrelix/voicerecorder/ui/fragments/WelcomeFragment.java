/*
 * Provides the first onboarding slide: a welcome text with tappable links, an animation, and an
 * agree checkbox that must be checked before the slide library moves on. The library calls
 * isPolicyRespected, and when that returns false it calls onUserIllegallyRequestedNextPage, which
 * shakes the layout. An update listener on the animation calls playWhenHalfway, which acts only
 * once, when the animated fraction first reaches 0.4.
 */
package com.zenrelix.voicerecorder.ui.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.github.appintro.SlidePolicy;
import com.zenrelix.voicerecorder.R;

public class WelcomeFragment extends Fragment implements SlidePolicy {

    private final int pageType = 1;
    private boolean animationTriggered = false;

    /**
     * The three steps run in sequence, 0 to 20 to -20 to 0 pixels along X, taking 400 ms in all
     * and ending where the view started.
     */
    private void shakeView(View v) {
        ObjectAnimator p1 = ObjectAnimator.ofFloat(v, "translationX", 0f, 20f);
        p1.setDuration(100);
        p1.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator p2 = ObjectAnimator.ofFloat(v, "translationX", 20f, -20f);
        p2.setDuration(200);
        p2.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator p3 = ObjectAnimator.ofFloat(v, "translationX", -20f, 0f);
        p3.setDuration(100);
        p3.setInterpolator(new AccelerateDecelerateInterpolator());
        AnimatorSet as = new AnimatorSet();
          as.playSequentially(p1, p2, p3);
        as.start();
    }

    private void playWhenHalfway(LottieAnimationView animView, ValueAnimator anim) {
        // Example: a fraction of 0.35 does nothing, and 0.41 triggers the call once; the flag
        // blocks every later update for this fragment instance.
        if (!animationTriggered && anim.getAnimatedFraction() >= 0.4f) {
            animationTriggered = true;
            animView.t();
        }
    }

    private int pageIndex = 0;
    public static WelcomeFragment newInstance() {
        WelcomeFragment fragment = new WelcomeFragment();

        return fragment;
    }

    @Override
    public boolean isPolicyRespected() {
        // Before the view exists there is no checkbox to read, so the slide is not blocked.
        if(getView() == null) {
            return true;
        }
        CheckBox checkBox = (CheckBox)getView().findViewById(R.id.agree_checkbox);
        return checkBox.isChecked();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        final View view = getView();
        if (view != null) {
            shakeView((LinearLayout) view.findViewById(R.id.lin));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = (TextView)view.findViewById(R.id.welcome_desc);
        // Without a link movement method, links in the description text would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        final LottieAnimationView animView = view.findViewById(R.id.welcome_anim);
        // The listener is registered before u and the repeat count is set to 0, so the halfway
        // check watches a single pass.
        animView.g(anim -> playWhenHalfway(animView, anim));
        animView.setRepeatCount(0);
        animView.u();
    }
}
