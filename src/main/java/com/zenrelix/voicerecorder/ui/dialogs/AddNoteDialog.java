/*
 * Shows a note editor in a Material alert dialog and reports the edited text to a caller-supplied
 * listener, along with the item position the dialog was created for. newInstance puts the starting
 * text into the argument bundle, which onCreate reads, and sets the position field directly.
 * onCreateDialog builds the view itself through onCreateView and keeps it in dialogView for
 * getView and onResume. It also places the window above center and shows the keyboard. Save passes
 * the text and position to the listener, if one is set, and dismisses; Cancel only dismisses.
 */
package com.zenrelix.voicerecorder.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zenrelix.voicerecorder.R;

public class AddNoteDialog extends DialogFragment {

    private String noteContent;
    private EditText noteText;
    View dialogView;
    private OnNoteChangedListener noteChangedListener;
    /**
     * Passed back unchanged to the listener on save; e.g. newInstance("buy milk", 3) reports
     * (edited text, 3).
     */
    public int position = 0;

    public interface OnNoteChangedListener {
        void onNoteChanged(String text, int position);
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onSaveClick(View vRoot, View v) {
        // Without a listener, Save behaves like Cancel: the text is dropped and the dialog still
        // closes.
        if (noteChangedListener != null) {
            noteText = vRoot.findViewById(R.id.fragment_feedback_subject);
            if (noteText != null) {
                noteChangedListener.onNoteChanged(noteText.getText().toString(), position);
            }
        }
        dismiss();
    }


    public static AddNoteDialog newInstance(String content, int position) {
        AddNoteDialog fragment = new AddNoteDialog();
        Bundle args = new Bundle();
        args.putString("noteContent", content);
        fragment.setArguments(args);
        fragment.position = position;
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, since getArguments() is read without a null
        // check.
        noteContent = getArguments().getString("noteContent");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        dialogView = onCreateView(inflater, null, savedInstanceState);
        builder.setView(dialogView);
        // Called by hand because the view was made in onCreateDialog rather than through the usual
        // fragment view path.
        onViewCreated(dialogView, savedInstanceState);
        AlertDialog dlg = builder.create();
        // Asks for the soft keyboard to show once the dialog window gets focus.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Window window = dlg.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            wlp.x = 0;
            // With center gravity a negative y moves the window up, here 100 pixels above the
            // screen center.
            wlp.y = -100;
            window.setAttributes(wlp);
        }


        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_add_note, null);

        noteText = v.findViewById(R.id.fragment_feedback_subject);
        noteText.setText(noteContent);
        noteText.requestFocus();

        Button btn = v.findViewById(R.id.btnCancel);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancelClick(view);
                }
            });
        }

        btn = v.findViewById(R.id.btnSave);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSaveClick(v, view);
                }
            });
        }

        return v;
    }

    @Override
    public View getView() {
        // Returns the view built in onCreateDialog, so code asking the fragment for its view gets
        // the dialog content.
        return dialogView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested again on every resume, e.g. after returning from another app, so
        // typing goes to the note field.
        EditText notesText = dialogView.findViewById(R.id.fragment_feedback_subject);
        if (notesText != null) {
            notesText.requestFocus();
        }
    }

    public void setNoteChangedListener(OnNoteChangedListener listener) {
        noteChangedListener = listener;
    }
}
