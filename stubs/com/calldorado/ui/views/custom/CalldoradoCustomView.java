package com.calldorado.ui.views.custom;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for the Calldorado SDK's base of app-made after-call views, because the SDK is not
 * served. It holds the group the app inflates into; AfterCallActivity places that group and runs
 * the execute* lifecycle calls, which a subclass overrides.
 */
public class CalldoradoCustomView {

    private final RelativeLayout relativeViewGroup;

    public CalldoradoCustomView(Context context) {
        relativeViewGroup = new RelativeLayout(context);
    }

    public RelativeLayout getRelativeViewGroup() {
        return relativeViewGroup;
    }

    /** Fills the group and returns the view to show. */
    public View getRootView() {
        return relativeViewGroup;
    }

    public void executeOnResume() {
    }

    public void executeOnPause() {
    }

    public void executeOnStop() {
    }

    public void executeOnDestroy() {
    }
}
