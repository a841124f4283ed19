package com.calldorado;

import android.content.Context;
import android.content.Intent;

import com.calldorado.ui.views.custom.CalldoradoCustomView;

import java.util.HashMap;

/**
 * Stand-in for the Calldorado SDK's entry class, because the SDK (com.calldorado:calldorado-release)
 * is not served. The SDK's conditions, start and settings calls do nothing; the after-call view
 * handed to j is shown in AfterCallActivity.
 */
public class Calldorado {

    public enum Condition { EULA, PRIVACY_POLICY }

    /** The view waiting for AfterCallActivity to show it. */
    static CalldoradoCustomView afterCallView;

    /** Takes the app's answers to the SDK's conditions; this stand-in has no terms to keep. */
    public static void a(Context context, HashMap<Condition, Boolean> conditions) {
    }

    /** Starts the SDK; this stand-in has no service to start. */
    public static void k(Context context) {
    }

    /** Opens the SDK's settings; this stand-in has none. */
    public static void c(Context context) {
    }

    /** Shows the app's after-call view on a screen of its own. */
    public static void j(Context context, CalldoradoCustomView view) {
        afterCallView = view;
        context.startActivity(new Intent(context, AfterCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
