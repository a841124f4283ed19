package com.zenrelix.voicerecorder;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrelix.voicerecorder.audio.AudioFileFormat;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.dbtasks.RecordingsUpdateTask;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.ui.dialogs.AddNoteDialog;
import com.zenrelix.voicerecorder.ui.dialogs.RenameFileDialog;

import java.io.File;

/**
 * Edits the recording whose path comes in extra "edit_file_name": shows its name and opens the
 * rename and note dialogs on it. Changes go to the file and its database row, and the lists
 * reload when the main screen resumes.
 */
public class EditActivity extends AppCompatActivity implements RenameFileDialog.OnFileRenamedListener,
        AddNoteDialog.OnNoteChangedListener {

    private File file;
    private TextView fileNameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        // The extra must hold a path, because File's constructor throws on a null string.
        file = new File(getIntent().getStringExtra("edit_file_name"));
        fileNameText = findViewById(R.id.edit_file_name);
        fileNameText.setText(file.getName());
        findViewById(R.id.edit_rename_button).setOnClickListener(v -> showRenameDialog());
        findViewById(R.id.edit_note_button).setOnClickListener(v -> showAddNoteDialog());
    }

    /**
     * The name is offered without its extension, which the rename keeps.
     */
    private void showRenameDialog() {
        String name = file.getName();
        // The extension's length is cut from the end of the name, so the extension string must be
        // a suffix of the name.
        String baseName = name.substring(0, name.length() - AudioFileFormat.getExtensionFromPath(name).length());
        // Position 0 is passed because this screen edits a single file; onFileRenamed ignores the
        // position.
        RenameFileDialog renameDialog = RenameFileDialog.newInstance(baseName, 0);
        renameDialog.setOnFileRenamedListener(this);
        renameDialog.show(getSupportFragmentManager(), "RenameFileDialog");
    }

    private void showAddNoteDialog() {
        // The row is looked up by file name alone. With no row there is no note to edit, so no
        // dialog opens.
        Recordings dbItem = Recordings.loadRecording(file.getName());
        if (dbItem == null) {
            return;
        }
        AddNoteDialog dialog = AddNoteDialog.newInstance(dbItem.getNote(), 0);
        dialog.setNoteChangedListener(this);
        dialog.show(getSupportFragmentManager(), "AddNoteDialog");
    }

    /**
     * A name that already has a database record is rejected before the file is touched. The file
     * rename and the database update are both keyed by the old name.
     */
    @Override
    public void onFileRenamed(String newName, int position) {
        // This is read before the rename because the database row is still stored under this name.
        String oldFilename = file.getName();
        String newFileName = newName + AudioFileFormat.getExtensionFromPath(oldFilename);
        if (Recordings.loadRecording(newFileName) != null) {
            Toast.makeText(this, R.string.name_taken, Toast.LENGTH_SHORT).show();
            return;
        }
        // file is replaced by what renameFile returns, so later notes and renames use the new
        // name.
        file = FileUtil.renameFile(file, newFileName);
        new RecordingsUpdateTask(newFileName, file.getAbsolutePath()).execute(oldFilename);
        fileNameText.setText(file.getName());
        VoiceRecorderActivity.setRefreshNeeded(true);
    }

    @Override
    public void onNoteChanged(String note, int position) {
        // The note update is keyed by the current name, which after a rename is the new one.
        new RecordingsUpdateTask(note).execute(file.getName());
        VoiceRecorderActivity.setRefreshNeeded(true);
    }
}
