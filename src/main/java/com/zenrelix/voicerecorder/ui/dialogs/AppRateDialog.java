/*
 * Asks the user to rate the app, with rate, remind-later and no-thanks buttons in a Material
 * dialog. Rate opens the store page for this package; both rate and no-thanks write a true
 * "dontshowagain" flag into the "apprater" shared preferences. Remind-later only dismisses and
 * stores nothing. onCreateDialog builds the view through onCreateView, and getView returns that
 * same view.
 */
package com.zenrelix.voicerecorder.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zenrelix.voicerecorder.R;

public class AppRateDialog extends DialogFragment {

    View rateView;


    /**
     * These handlers close with dismissAllowingStateLoss, so a click that arrives after the host
     * saved its state still closes the dialog instead of throwing.
     */
    private void onRateClick(SharedPreferences.Editor editor, View v) {
        Activity act = getActivity();
        if (act != null) {
            try {
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenrelix.voicerecorder")));
            } catch (ActivityNotFoundException e) {
                // No app handles the market scheme; the flag is still stored below.
            }
            // The flag is written only after the activity start attempt; if getActivity() is null,
            // nothing is stored and the dialog stays open.
            if (editor != null) {
                editor.putBoolean("dontshowagain", true);
                editor.apply();
            }

            dismissAllowingStateLoss();
        }
    }

    /**
     * Leaves the preference untouched, so the flag stays unset and the dialog may be offered
     * again.
     */
    private void onLaterClick(View v) {

        dismissAllowingStateLoss();

    }

    private void onNoThanksClick(SharedPreferences.Editor editor, View v) {

        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.apply();
        }
        dismissAllowingStateLoss();

    }

    public static AppRateDialog newInstance() {
        AppRateDialog fragment = new AppRateDialog();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        rateView = onCreateView(inflater, null, savedInstanceState);
        builder.setView(rateView);
        onViewCreated(rateView, savedInstanceState);
        AlertDialog dlg = builder.create();

        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Back press or an outside tap dismisses the dialog like remind-later, without writing the
        // flag.
        setCancelable(true);
        View v = inflater.inflate(R.layout.dialog_app_rate_sima_root, null);
        // Mode 0 is MODE_PRIVATE; one editor is shared by the rate and no-thanks handlers, and
        // apply() writes in the background.
        SharedPreferences prefs = getContext().getSharedPreferences("apprater", 0);
        final SharedPreferences.Editor editor = prefs.edit();


        // The three buttons are used without null checks, so the layout must contain all of them.
        AppCompatButton btn = v.findViewById(R.id.button_app_rate);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateClick(editor, v);
            }
        });

        btn = v.findViewById(R.id.button_app_remind_later);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLaterClick(v);
            }
        });

        btn = v.findViewById(R.id.button_app_no_thanks);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNoThanksClick(editor, v);
            }
        });

        return v;
    }

    @Override
    public View getView() {
        return rateView;
    }

}
