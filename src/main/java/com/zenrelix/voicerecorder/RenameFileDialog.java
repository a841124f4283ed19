/*
 * Asks for a new file name, prefilled with the old one, and reports the outcome to a listener.
 * newInstance puts the old name and the FileUtil into static fields, so they are shared by every
 * instance and hold whatever the latest call passed. OK checks the typed name with
 * FileUtil.isFileNameValid: an invalid name shows a toast and keeps the dialog open, a valid one
 * goes to onFileRenamed and closes it. Cancel reports onFileRenameAbort and closes it; with no
 * listener set, both buttons just close the dialog.
 */
package com.zenrelix.voicerecorder;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class RenameFileDialog extends DialogFragment {
    private static String oldFileName;
    private EditText renameFileEditTxt;
    public static final String TAG = "RenameFileDialog";
    private OnFileRenamedListener callBack;
    private static FileUtil fileUtil;

    /**
     * The fields are set before the fragment is created; the fragment itself carries no arguments.
     */
    public static RenameFileDialog newInstance(String oldName, FileUtil fu) {
        fileUtil = fu;
        RenameFileDialog f = new RenameFileDialog();
        oldFileName = oldName;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Exactly one of these is called per button press when a listener is set.
     */
    public interface OnFileRenamedListener {
        public void onFileRenamed(String newFileName);

        public void onFileRenameAbort();
    }

    public void setListener(OnFileRenamedListener onFileRenamedListener) {
        callBack = onFileRenamedListener;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle bundle) {
        // The no-title feature has to be requested before the dialog's content is set, so it comes
        // first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = layoutInflater.inflate(R.layout.rename_dialog, null);

        renameFileEditTxt = (EditText) view
                .findViewById(R.id.new_file_name);
        renameFileEditTxt.setText(oldFileName);
        // Focus plus SOFT_INPUT_STATE_VISIBLE opens the keyboard on the name field as the dialog
        // appears.
        renameFileEditTxt.requestFocus();
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        // A layout without this button simply gets no handler.
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (callBack != null) {
                        callBack.onFileRenameAbort();
                    }
                    dismiss();
                }
            });
        }

        Button okBtn = (Button) view.findViewById(R.id.okBtn);
        if (okBtn != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String newName = renameFileEditTxt.getText().toString();
                    // Restored without its helper, the name cannot be checked, so the rename is
                    // dropped.
                    if (fileUtil == null) {
                        if (callBack != null) {
                            callBack.onFileRenameAbort();
                        }
                        dismiss();
                        return;
                    }
                    // On an invalid name the listener is not called and the dialog stays open, so
                    // the user can edit and try again.
                    if (!fileUtil.isFileNameValid(newName)) {
                        showMessage("Sorry but these characters aren't allowed in the file name: #<$+%>!`&*\u2018|{?\u201c\"=}/:\\@");
                    } else {
                        if (callBack != null) {
                            callBack.onFileRenamed(newName);
                        }
                        dismiss();
                    }
                }
            });
        }

        return view;
    }

    /**
     * Uses the application context of the activity the dialog is attached to.
     */
    private void showMessage(String message) {
        Toast.makeText(getActivity().getApplicationContext(),
                message, Toast.LENGTH_LONG).show();
    }
}
