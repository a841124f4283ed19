/*
 * Hosts a single fragment picked at runtime. onCreate reads the "fragment_class" extra, builds
 * that class by reflection and places it in fragment_container. If any step of that path throws,
 * the activity finishes instead. As the alert-dialog callback target, a positive click closes the
 * activity and then sends a local broadcast with Consts.purchaseRequestAction, while a negative
 * click does nothing.
 */
package com.zenrelix.voicerecorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.ui.dialogs.IFragmentAlertDialog;
import com.zenrelix.voicerecorder.util.Consts;

public class SettingsActivity extends AppCompatActivity implements IFragmentAlertDialog {
    private void sendCloseBroadcast() {
        Intent intent = new Intent(Consts.purchaseRequestAction);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        // The result is OK even when loading fails and the activity finishes at once, so callers
        // cannot tell the two cases apart by result code.
        setResult(Activity.RESULT_OK);
        String className = getIntent().getStringExtra("fragment_class");
        try {
            // A null extra, an unknown class, a class without a public no-arg constructor, or a
            // class that is not a Fragment all throw here and are caught as Throwable below.
            Class<?> fragmentClass = Class.forName(className);
            Fragment fragment = (Fragment)fragmentClass.newInstance();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction tr = fragmentManager.beginTransaction();
            tr.replace(R.id.fragment_container, fragment);
            tr.commit();
        } catch(Throwable t) {
            Log.e("SettingsActivity", "", t);
            finish();
        }
    }

    @Override
    public void onPositiveClicked() {
        finish();
        sendCloseBroadcast();
    }

    @Override
    public void onNegativeClicked() {

    }
}
