/*
 * Drives the Lottie animation on one wizard page. Each onPageSelected call clears animationDone
 * and sets the animation's progress to 0.8. onAnimationUpdated then calls t on the view the first
 * time the animated fraction reaches 0.9, so t runs at most once per selection. onViewCreated must
 * run first, because it looks up animationView and passes onAnimationUpdated to g. Before that,
 * onPageSelected fails on the null view and the exception is sent to Crashlytics.
 */
package com.zenrelix.voicerecorder.ui.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.util.Crashlytics;

public class FinishFragment extends Fragment implements PageSelectedInterface {
    LottieAnimationView animationView;
    private int selectedPage = 0;
    private int pageCount = 0;
    private boolean animationDone = false;


    private void onAnimationUpdated(ValueAnimator animation) {
        if (!animationDone) {
                if (animation.getAnimatedFraction() >= 0.9f) {
                    animationDone = true;
                    animationView.t();
                }
        }
    }
    public static FinishFragment newInstance() {
        return new FinishFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finish, container, false);
    }

    @Override
    public void onPageSelected(int position) {
        try {
            animationDone = false;
                animationView.setProgress(0.8f);
        } catch (Exception e) {
            Crashlytics.recordException(e);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        animationView = view.findViewById(R.id.animationView);
        // With no repeats, a selection does not loop the animation.
        animationView.setRepeatCount(0);
        animationView.g(this::onAnimationUpdated);
    }
}
