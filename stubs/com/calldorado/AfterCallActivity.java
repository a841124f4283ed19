package com.calldorado;

import android.app.Activity;
import android.os.Bundle;

import com.calldorado.ui.views.custom.CalldoradoCustomView;

/**
 * Part of the Calldorado stand-in (the SDK is not served): the after-call screen. It shows the
 * view last handed to Calldorado.j and runs that view's lifecycle calls with its own.
 */
public class AfterCallActivity extends Activity {

    private CalldoradoCustomView customView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customView = Calldorado.afterCallView;
        Calldorado.afterCallView = null;
        if (customView == null) {
            finish();
            return;
        }
        // The group is placed first, so the view can find this activity through its parent.
        setContentView(customView.getRelativeViewGroup());
        customView.getRootView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (customView != null) {
            customView.executeOnResume();
        }
    }

    @Override
    protected void onPause() {
        if (customView != null) {
            customView.executeOnPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (customView != null) {
            customView.executeOnStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (customView != null) {
            customView.executeOnDestroy();
        }
        super.onDestroy();
    }
}
