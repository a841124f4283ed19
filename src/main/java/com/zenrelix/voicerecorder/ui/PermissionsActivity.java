/*
 * Hosts PermissionsFragment and waits for it to report that every needed permission is granted,
 * then opens VoiceRecorderActivity, returns RESULT_OK and closes. onCreate sets RESULT_CANCELED up
 * front, so leaving through the Cancel button or any other finish keeps the canceled result. The
 * Retry button finds the fragment by the tag "PermissionsFragment" and asks it to check and
 * request again, so that tag must match the one used when the fragment is added.
 */
package com.zenrelix.voicerecorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.VoiceRecorderActivity;
import com.zenrelix.voicerecorder.util.Crashlytics;

public class PermissionsActivity extends AppCompatActivity implements IPermissionsGranted {

    private RelativeLayout contentContainer;
    private RelativeLayout retryButton;

    private void askForPermissions() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment permissionsFragment = fragmentManager.findFragmentByTag("PermissionsFragment");
            // The instanceof test also covers a null result when no fragment has that tag.
            if (permissionsFragment instanceof PermissionsFragment) {
                ((PermissionsFragment)permissionsFragment).checkAndRequestPermissions();
            }
        } catch (Exception ex) {
            Log.e("PermissionsActivity", "askForPermissions err", ex);
            Crashlytics.recordException(ex);
        }
    }

    private void onCancelClick(View view) {
        finish();
    }

    private void onRetryClick(View view) {
        askForPermissions();
    }

    private void openVoiceRecorder() {

        Intent myIntent = new Intent(this, VoiceRecorderActivity.class);
        // If a VoiceRecorderActivity is already in the task it is brought to the front rather than
        // started anew.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(myIntent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Running out of memory while inflating the layout is recorded and the screen closes
        // before any view lookups, which would fail without the layout.
        try {
            setContentView(R.layout.activity_permissions);
        } catch (OutOfMemoryError error) {
            Log.e("PermissionsActivity", "onCreate err", error);
            Crashlytics.recordException(error);
            finish();
            return;
        }

        Window window = getWindow();
        int color = ContextCompat.getColor(App.getInstance(), R.color.permission_status_bar);
        window.setStatusBarColor(color);

        setResult(Activity.RESULT_CANCELED);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        PermissionsFragment permissionsFragment = new PermissionsFragment();
        permissionsFragment.setListener(this);
        Bundle args = new Bundle();
        permissionsFragment.setArguments(args);
        // The fragment is added fresh on every onCreate, including after recreation, so the one in
        // place always has this activity set as its listener. Allowing state loss keeps the commit
        // from throwing if state was already saved.
        transaction.replace(R.id.fragment, permissionsFragment, "PermissionsFragment");
        transaction.commitAllowingStateLoss();

        PermissionsActivity activity = this;
        RelativeLayout viewCancel = (RelativeLayout)findViewById(R.id.cancel);
        viewCancel.setOnClickListener(view -> activity.onCancelClick(view));

        retryButton = findViewById(R.id.retry);
        retryButton.setOnClickListener(view -> activity.onRetryClick(view));

        contentContainer = findViewById(com.google.android.material.R.id.container);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPermissionsGranted() {
        // The OK result must be set before finish for the caller to receive it.
        setResult(Activity.RESULT_OK);
        openVoiceRecorder();
        finish();
    }
}
