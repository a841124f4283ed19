/*
 * Lets the user edit a file name and passes the new name, with an unchanged position, to a
 * listener. newInstance stores the name and position both in fields and in the arguments, and
 * onCreate reloads them from the arguments. onCreateDialog builds the custom view through
 * onCreateView, sets it on a Material dialog and moves the window. Save checks the text with
 * FileUtil.isValidFileName: a valid name goes to the listener and the dialog closes, while an
 * invalid one shows a toast listing the rejected characters. The listener is held in a plain field
 * and is not kept in the arguments, so a recreated instance has none until
 * setOnFileRenamedListener is called again.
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
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.files.FileUtil;

public class RenameFileDialog extends DialogFragment {

    /**
     * The inflated content view; onResume reads it, and getView returns it.
     */
    View dialogView;
    private EditText nameInput;
    /**
     * Set by newInstance, which also keeps them in the arguments, so they are restored after the
     * fragment is recreated.
     */
    public String fileName;
    /**
     * An index the caller supplies; it is handed back to the listener unchanged.
     */
    public int position = 0;

    private OnFileRenamedListener renamedListener;

    private void onCancelClick(final View view) {
        dismiss();
    }

    /**
     * view is the dialog's root captured when the button was wired, and buttonView is not used;
     * with no listener set, a valid name still closes the dialog without reporting anything.
     */
    private void onSaveClick(View view, final View buttonView) {

        EditText nameInput = view.findViewById(R.id.nameInput);
        this.nameInput = nameInput;
        if (nameInput != null) {
            String fileName = nameInput.getText().toString();
            if (FileUtil.isValidFileName(fileName)) {
                if (renamedListener != null) {
                    renamedListener.onFileRenamed(fileName, position);
                }
                dismiss();
            } else {
                // Not supported character
                showError(R.string.incompatible_file_name, "#<$+%>!`&*|{?\"=}/:\\@");
            }
        }
    }

    public static RenameFileDialog newInstance(String filename, int pos) {
        RenameFileDialog dialogFragment = new RenameFileDialog();
        dialogFragment.fileName = filename;
        dialogFragment.position = pos;
        Bundle args = new Bundle();
        args.putString("fileName", filename);
        args.putInt("position", pos);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * The param string is passed as a format argument to the msgId resource, and the toast uses
     * the application context with a long duration.
     */
    private void showError(int msgId, String param) {
        String msg = getString(msgId, param);
        Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException when no arguments exist, so instances must
        // be created through newInstance.
        fileName = requireArguments().getString("fileName");
        position = requireArguments().getInt("position");
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // The view is built by calling onCreateView directly with no container, and onViewCreated
        // is then called by hand before the dialog is created.
        dialogView = onCreateView(inflater, null, savedInstanceState);
        builder.setView(dialogView);
        onViewCreated(dialogView, savedInstanceState);
        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to be shown as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.gravity = Gravity.CENTER;
            windowParams.x = 0;
            // With centre gravity, a y of -200 moves the window 200 pixels up from the centre of
            // the screen.
            windowParams.y = -200;
            window.setAttributes(windowParams);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root params are not applied; the field is
        // pre-filled with the current name and focused.
        View view = inflater.inflate(R.layout.file_rename_dialog, null);
        nameInput = view.findViewById(R.id.nameInput);
        nameInput.setText(fileName);
        nameInput.requestFocus();

        Button cancelButton = view.findViewById(R.id.cancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> RenameFileDialog.this.onCancelClick(v));
        }

        Button saveButton = view.findViewById(R.id.saveButton);
        if (saveButton != null) {
            // The lambda captures this root view, so onSaveClick reads the input from this
            // dialog's own layout.
            saveButton.setOnClickListener(v -> RenameFileDialog.this.onSaveClick(view, v));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EditText nameInput = dialogView.findViewById(R.id.nameInput);
        if (nameInput != null) {
            nameInput.requestFocus();
        }
    }

    public void setOnFileRenamedListener(OnFileRenamedListener onFileRenamed) {
        renamedListener = onFileRenamed;
    }

    public interface OnFileRenamedListener {

        public void onFileRenamed(String filename, int position);
    }

    @Override
    public View getView() {
        return dialogView;
    }
}
