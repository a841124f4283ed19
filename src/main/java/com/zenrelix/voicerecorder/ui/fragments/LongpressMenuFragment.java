/*
 * Acts on one recording chosen by long press: delete, rename, move or copy between slots, share,
 * or edit its note. The file name, folder, destination folder, slot index, date and list position
 * come from the fragment arguments. Each action reports back through OnCompleteListener with a
 * Consts event code. Direct actions use the listener saved in onAttach, while the dialog callbacks
 * look up the current activity when they fire. The rename and note dialogs are shown under tags,
 * so this fragment can find them again after recreation.
 */
package com.zenrelix.voicerecorder.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.dbtasks.RecordingsUpdateTask;
import com.zenrelix.voicerecorder.files.DropBoxHelper;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.ui.dialogs.AddNoteDialog;
import com.zenrelix.voicerecorder.ui.dialogs.RenameFileDialog;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.ContentUriProvider;
import com.zenrelix.voicerecorder.util.Crashlytics;

import java.io.File;

public class LongpressMenuFragment extends Fragment
        implements RenameFileDialog.OnFileRenamedListener,
        AddNoteDialog.OnNoteChangedListener, View.OnClickListener {
    /**
     * Set only when the host implements OnCompleteListener. Delete, move and share call it
     * directly, so the host must implement it.
     */
    private OnCompleteListener listener;
    private int index = 0;
    private String fileName;
    private int position = 0;
    private String folder;
    private String date;
    private String destFolder;



    public interface OnCompleteListener {
        void onActionComplete(int eventCode, int position, int listPosition, String s1, String s2);
    }

    /**
     * Shows the dialog only when the recording has a database row; otherwise the tap does nothing.
     * The position is passed in so onNoteChanged gets it back.
     */
    private void showNoteDialog() {
        Recordings recordings = Recordings.loadRecording(fileName);
        if (recordings != null) {
            AddNoteDialog noteDialog = AddNoteDialog.newInstance(recordings.getNote(), position);
            noteDialog.setNoteChangedListener(this);
            noteDialog.show(getActivity().getSupportFragmentManager(), "AddNoteDialog");
        }
    }

    /**
     * Reports fileDeletedCode once deleteFile returns; its result is not used.
     */
    private void deleteFile() {
        FileUtil.deleteFile(new File(folder + "/" + fileName));
        listener.onActionComplete(Consts.fileDeletedCode, position, index, null, null);
    }

    /**
     * File.renameTo can fail, for example across file systems. On failure it only logs, and
     * nothing is synced or reported. On success it syncs through DropBoxHelper and reports
     * fileMovedCode. For slot 1 it then stores quality level 1, and for slot 2 level 0, through
     * RecordingsUpdateTask; other slots update nothing.
     */
    private void moveRecording() {
        File sourceFile = new File(folder + "/" + fileName);
        File destination = new File(destFolder + "/" + fileName);
        if (!sourceFile.renameTo(destination)) {
            Log.d("LongpressMenuFragment", "Move failed");
            return;
        }


        DropBoxHelper dropBoxHelper = DropBoxHelper.getInstance();
        dropBoxHelper.syncRecording(sourceFile, destination, index);
        listener.onActionComplete(Consts.fileMovedCode, position, index, null, null);
        int qualityLevel = -1;
        if (index == 1) {
            qualityLevel = 1;
        } else if (index == 2) {
            qualityLevel = 0;
        }
        if (qualityLevel != -1) {
            if (!TextUtils.isEmpty(fileName)) {
                RecordingsUpdateTask updateTask = new RecordingsUpdateTask(destination.getAbsolutePath(), qualityLevel);
                updateTask.execute(fileName);
            } else {
                Exception error = new IllegalArgumentException("Filename is empty!");
                Crashlytics.recordException(error);
            }
        }
    }

    /**
     * Precondition: fileName contains ".mp3". The dialog gets the text before its last occurrence,
     * so "memo.mp3" becomes "memo"; without ".mp3", substring(0, -1) throws.
     */
    private void showRenameDialog() {
        int suffixIndex = fileName.lastIndexOf(".mp3");
        RenameFileDialog renameDialog = RenameFileDialog.newInstance(fileName.substring(0, suffixIndex), position);
        renameDialog.setOnFileRenamedListener(this);
        renameDialog.show(getActivity().getSupportFragmentManager(), "RenameFileDialog");
    }

    private void shareFile() {
        Intent intent = ShareCompat.IntentBuilder.from(getActivity())
                .setHtmlText(date + "<br><br>" + getString(R.string.share_this_recording))
                .setType("audio/*")
                .setSubject(getString(R.string.check_out_this_message))
                .getIntent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = ContentUriProvider.getUri(getActivity(), "com.zenrelix.voicerecorder.attach.fileprovider", new File(folder + "/" + fileName));
        if (contentUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        }


        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //try manual chooser
            Intent chooser = Intent.createChooser(intent, getString(R.string.app_name));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        }
    }

    @Override
    public void onFileRenamed(String name, int position) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof OnCompleteListener) {
            OnCompleteListener ocl = (OnCompleteListener) fragmentActivity;
            String renamedName = name + ".mp3";
            ocl.onActionComplete(Consts.backupFoundCode, this.position, index, renamedName, null);
        }
    }

    @Override
    public void onNoteChanged(String note, int position) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof OnCompleteListener) {
            OnCompleteListener ocl = (OnCompleteListener) fragmentActivity;
            ocl.onActionComplete(Consts.restoreCompleteCode, position, index, null, note);

        }
    }

    @Override
    public void onActivityCreated(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fileName = this.getArguments().getString("filename");
        folder = this.getArguments().getString("folder");
        destFolder = getArguments().getString("destFolder");
        index = getArguments().getInt("index");
        date = this.getArguments().getString("date");
        position = this.getArguments().getInt("position");
    }

    @Override
    public void onAttach(Context context) {
        Log.d("LongpressMenuFragment", "OnAttach");
        super.onAttach(context);
        if (context instanceof OnCompleteListener) {
            listener = (OnCompleteListener) context;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_item_delete:
                deleteFile();
                break;
            case R.id.menu_item_rename:
                showRenameDialog();
                break;
            case R.id.menu_item_move:
                moveRecording();
                break;
            case R.id.menu_item_share:
                shareFile();
                // After starting the share, also reports event code 0 with zero position and
                // index.
                listener.onActionComplete(0, 0, 0, null, null);
                break;
            case R.id.menu_item_note:
                showNoteDialog();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_longpress, container, false);
        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.menu_item_delete);
        ImageButton renameButton = (ImageButton) view.findViewById(R.id.menu_item_rename);
        ImageButton moveButton = (ImageButton) view.findViewById(R.id.menu_item_move);
        ImageButton shareButton = (ImageButton) view.findViewById(R.id.menu_item_share);
        ImageButton noteButton = (ImageButton) view.findViewById(R.id.menu_item_note);

        deleteButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        noteButton.setOnClickListener(this);

        // Read here because onActivityCreated has not run yet. Slots 1 and 2 swap the move icon
        // for copy icons; other slots keep the layout's icon.
        index = getArguments().getInt("index");
        if (index == 1) {
            moveButton.setImageResource(R.drawable.ic_copy_to_storage);
        } else if (index == 2) {
            moveButton.setImageResource(R.drawable.ic_copy_to_local);
        }

        // A dialog recreated by the FragmentManager lacks the listener set on the earlier
        // instance, so this fragment reattaches itself, finding each dialog by tag.
        if (savedInstanceState != null) {
            AddNoteDialog noteDialog = (AddNoteDialog) getActivity().getSupportFragmentManager().findFragmentByTag("AddNoteDialog");
            if (noteDialog != null) {
                noteDialog.setNoteChangedListener(this);
            }
            RenameFileDialog renameFileDialog = (RenameFileDialog) getActivity().getSupportFragmentManager().findFragmentByTag("RenameFileDialog");
            if (renameFileDialog != null) {
                renameFileDialog.setOnFileRenamedListener(this);
            }
        }
        return view;
    }
}
