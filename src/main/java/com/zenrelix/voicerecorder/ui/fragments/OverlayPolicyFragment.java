/*
 * Wizard slide that holds the user back until the app may draw over other apps, as reported by
 * Settings.canDrawOverlays. When the user tries to go on without it, the system overlay settings
 * screen opens for this package and overlayCheckTask polls every 500 ms. If the poll sees the
 * permission, it brings WizardActivity to the front and calls scheduleNextClick. If the settings
 * screen returns with the permission granted, scheduleNextClick is called too. onDestroy removes
 * any pending poll.
 */
package com.zenrelix.voicerecorder.ui.fragments;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.github.appintro.SlidePolicy;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.ui.WizardActivity;
import com.zenrelix.voicerecorder.util.Crashlytics;

public class OverlayPolicyFragment extends Fragment implements SlidePolicy, PageSelectedInterface {
    View rootView;
    LottieAnimationView animationView;
    /**
     * The no-argument constructor binds this handler to the Looper of the thread that creates the
     * fragment.
     */
    private Handler handler = new Handler();
    private int pageCount = 0;
    private int selectedPage = 0;
    private boolean animationDone = false;
    private ActivityResultLauncher<Intent> overlayPermissionLauncher;

    /**
     * Reposts itself until the permission appears. removeCallbacks then drops any other queued
     * copy, for example one from a second tap on next, so polling stops.
     */
    private final Runnable overlayCheckTask = new Runnable() {
        @Override
        public void run() {
            boolean hasPermission = Settings.canDrawOverlays(App.getInstance());
            if (!hasPermission) {
                handler.postDelayed(this, 500);
            } else {
                    handler.removeCallbacks(overlayCheckTask);
                    launchWizard();
                    finishWizardStep();
            }
        }

    };

    public OverlayPolicyFragment() {
        // Registered in the constructor because registerForActivityResult must be called before
        // the fragment is created.
        overlayPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onOverlayPermissionResult(result)
        );
    }

    private void launchWizard() {
        Intent mainActivityIntent = new Intent(App.getInstance(), WizardActivity.class);
        // REORDER_TO_FRONT brings an existing WizardActivity forward instead of stacking a new one
        // over the settings screen.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(mainActivityIntent);
    }

    private void onOverlayPermissionResult(ActivityResult result) {
        boolean hasPermission = Settings.canDrawOverlays(App.getInstance());
        if (hasPermission) {
            finishWizardStep();
        }
    }

    private void onAnimationProgress(ValueAnimator animation) {
        if (!animationDone) {
            if (animation.getAnimatedFraction() >= 0.8f
            ) {
                animationDone = true;
                animationView.t();
            }
        }
    }


    private void finishWizardStep() {
        FragmentActivity activity = getActivity();
        if (activity instanceof WizardActivity) {
            WizardActivity wizardActivity = (WizardActivity) activity;
            wizardActivity.scheduleNextClick();
        }
    }

    public static OverlayPolicyFragment newInstance() {
        return new OverlayPolicyFragment();
    }

    @Override
    public boolean isPolicyRespected() {
        return Settings.canDrawOverlays(App.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_overlay_policy, container,false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(overlayCheckTask);
    }

    @Override
    public void onPageSelected(int position) {
        animationDone = false;
                try {
                    // Looked up here when onViewCreated has not run yet. If rootView is still
                    // null, the exception is sent to Crashlytics.
                    if (animationView == null) {
                        animationView = (LottieAnimationView) rootView.findViewById(R.id.animationView);
                    }
                    animationView.setProgress(0.6f);
                } catch (Exception e) {
                    Crashlytics.recordException(e);
                }
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Intent intent = (new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + App.getInstance().getPackageName())));
        overlayPermissionLauncher.launch(intent);
        // Polling starts together with the launch, so the grant is noticed while the settings
        // screen is still open.
        handler.postDelayed(overlayCheckTask, 500);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        animationView = view.findViewById(R.id.animationView);
        animationView.g(this::onAnimationProgress);
        animationView.setRepeatCount(0);
    }
}
