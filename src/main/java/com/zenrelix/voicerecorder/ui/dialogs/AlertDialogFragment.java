/*
 * Builds an OK/Cancel Material dialog from resource ids and forwards the button choice to the
 * hosting activity through IFragmentAlertDialog. newInstance stores the three ids in the
 * arguments, and onCreateDialog reads them to pick either a custom layout or a title and message.
 */
package com.zenrelix.voicerecorder.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zenrelix.voicerecorder.R;

public class AlertDialogFragment extends DialogFragment {

    /**
     * The hosting activity must implement IFragmentAlertDialog, or this cast fails when a button
     * is pressed.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        ((IFragmentAlertDialog)getActivity()).onPositiveClicked();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        ((IFragmentAlertDialog)getActivity()).onNegativeClicked();
    }


    public static AlertDialogFragment newInstance(int title, int message, int layout) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("layout", layout);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleRes = getArguments().getInt("title");
        int messageRes = getArguments().getInt("message");
        int layoutRes = getArguments().getInt("layout");


        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());

        // A positive layout id takes precedence over title and message. For example,
        // newInstance(0, 0, R.layout.x) shows only that layout plus the two buttons, while a
        // layout of 0 shows whichever texts have ids.
        if (layoutRes > 0) {
            LayoutInflater inflater = LayoutInflater.from(requireContext());
            View dialogView = inflater.inflate(layoutRes, null);
            builder.setView(dialogView);
        } else {
            // Ids of 0 or less are skipped, so passing 0 leaves out the title or message.
            if (titleRes > 0) {
                builder.setTitle(titleRes);
            }
            if (messageRes > 0) {
                builder.setMessage(messageRes);
            }
        }

        builder.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) (dialog, which) -> onPositiveClick(dialog, which))
                .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) (dialog, which) -> onNegativeClick(dialog, which));
        return builder.create();
    }

}
