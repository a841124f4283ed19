/*
 * Shows one list of local recordings, chosen by the index and folder arguments, and lets the user
 * play, rename, annotate and remove entries and upload the selected recording to Google Drive or
 * Dropbox. Loading goes through a headless LoadFilesTaskFragment held by the activity, and
 * setFileAdapter then builds the adapter from FileListData for this index. A Drive upload is a
 * chain of asynchronous callbacks: connect, take the three folder IDs from preferences or find or
 * create them, create an empty file, write the bytes on a background task, request a sync, then
 * mark the file synced and broadcast. The filename and position fields are set by a row click and
 * read by every later upload step, so a click must come before any sync starts. Static references
 * to the fragments for index 1 and 2 let the static padding methods reach them.
 */
package com.zenrelix.voicerecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.zenrelix.lib.util.GraphicUtils;
import com.zenrelix.lib.util.SharedPreferencesCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;

/**
 * Acts as the click listener for row buttons (cloud and record_image), receives GoogleApiClient
 * connection callbacks, and receives the provider chosen in SyncProviderDialog.
 */
public class RecListFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        SyncProviderDialog.OnSyncProviderListener
{
    /**
     * Request codes passed to startResolutionForResult and startLink; onActivityResult matches
     * them to resume the Drive or Dropbox upload once the user finishes the outside activity.
     */
    protected static final int REQUEST_DRIVE_RESOLUTION = 1666;
    protected static final int REQUEST_LINK_TO_DBX = 6661;

    private DbxAccountManager dbxAcctMgr;
    /**
     * Name of the recording last clicked; every upload path and callback builds its file path or
     * Drive title from it.
     */
    private String filename;
    /**
     * Local file for the current Drive upload, assigned in uploadToDrive and read later by
     * EditContentsAsyncTask on its worker thread.
     */
    private File fileToUpload;
    /**
     * Created lazily on the first Drive sync and reused, so later syncs only reconnect.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Queries filter on this MIME type as well as the title, so a plain file with the same name
     * never matches.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String VOICE_X_FOLDER = "voicex";
    private static final String ALL_RECORDINGS_FOLDER = "allrecordings";
    private static final String FAVORITES_FOLDER = "favorites";
    /**
     * Drive IDs of the three remote folders, cached here and in preferences; an upload needs all
     * three.
     */
    private DriveId voiceXFolderId = null;
    private DriveId allRecordingsFolderId = null;
    private DriveId favoritesFolderId = null;
    /**
     * Set when a connection failure has a resolution but no activity was attached; onAttach then
     * starts the saved connResult.
     */
    private boolean waitForToBeAttached = false;
    private ConnectionResult connResult = null;

    private static final String TAG = "RecListFragment";
    /**
     * First visible row when the long-press menu was last dismissed by scrolling.
     */
    private int lastVisibleItem = 0;
    private String folder;
    private String destFolder;
    private Context context;
    private FileUtil fileUtil;
    private TextView tvNoFiles;

    /**
     * Arguments go into a Bundle so they survive fragment recreation; onCreate reads them back
     * under the same keys.
     */
    public static RecListFragment newInstance(String localDir, String localDestDir, int indx) {
        RecListFragment fragment = new RecListFragment();
        Bundle args = new Bundle();
        args.putString("folder", localDir);
        args.putString("destFolder", localDestDir);
        args.putInt("index", indx);
        fragment.setArguments(args);

        return fragment;
    }

    private FileAdapter fileAdapter;
    private boolean dirLoading = false;
    private View root = null;
    private ListView fileList = null;
    /**
     * Identifies this list: it keys FileListData and the sync broadcasts, and values 1 and 2
     * register the fragment in the static references.
     */
    private int index = 0;
    /**
     * Row of the last onClick, read by the upload callbacks and put into their broadcasts and
     * listener calls.
     */
    private int position = 0;

    /**
     * Set in onCreate and cleared in onPause, so the static padding methods only touch fragments
     * that are registered at that moment.
     */
    private static RecListFragment regularInstance = null;
    private static RecListFragment favoritesInstance = null;
    /**
     * The host activity, cast in onAttach; upload steps report sync and upload state through it.
     */
    private LongpressMenuFragment.OnCompleteListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, which holds when the fragment is built through
        // newInstance.
        index = getArguments().getInt("index");
        folder = getArguments().getString("folder");
        destFolder = getArguments().getString("destFolder");
        // Starts the load before the view exists; the results are later shown through
        // setFileAdapter, which needs root and fileList.
        refreshFolders(false);
        if (index == 1) {
            regularInstance = this;
        }
        if (index == 2) {
            favoritesInstance = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fileUtil = new FileUtil(getActivity().getApplicationContext());
        root = inflater.inflate(R.layout.record_log, null);
        fileList = (ListView) root.findViewById(R.id.play_file_list);
        tvNoFiles = (TextView) root.findViewById(R.id.no_files);

        context = getActivity().getApplicationContext();

        // Scroll handling both re-enables the animation flag and dismisses the long-press menu
        // once the list has moved far enough.
        fileList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                MainAppData.getInstance().setAnimation(true);
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Example: lastVisibleItem 0 and the first visible row now 5 gives 5 > 4, so 5 is
                // stored and the child back stack, which holds the long-press menu, is popped; a
                // move of exactly 4 rows keeps the menu.
                if (Math.abs(lastVisibleItem - firstVisibleItem) > 4){
                    lastVisibleItem = firstVisibleItem;
                    getChildFragmentManager().popBackStack();
                }
            }
        });

        // After recreation the dialog is found again by tag, and its listener is pointed at this
        // new instance so a provider choice still reaches onProviderSelected.
        if (savedInstanceState != null) {
            SyncProviderDialog repetitionDialog =
                    (SyncProviderDialog) getActivity().getSupportFragmentManager().findFragmentByTag("SyncProviderDialog");
            if (repetitionDialog != null) {
                repetitionDialog.setListener(this);
            }
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "CallLog onResume about to load recording list again, does this work?");
        // Reloads when the activity reports new recordings or the cached data for this index is
        // dirty; otherwise it rebuilds the adapter from the cached data without touching the disk.
        if (VoiceRecorder.newRecordings) {
            Log.i(TAG, "RecordLog Refreshing Folder, new recordings");
            refreshFolders(false);

        } else if (FileListData.getDataDirty(index)) {
            refreshFolders(false);
        } else {
            setFileAdapter();
        }
    }

    /**
     * force bypasses the loading guard. dirLoading is cleared only in setFileAdapter, so until
     * that runs, each call with force false returns early.
     */
    public void refreshFolders(boolean force) {
        try {
            if (!force && dirLoading) {
                Log.i(TAG, "Refresh all from Service, DIR LOADING ALREADY, returning...");
                return;
            } else {
                dirLoading = true;
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager fm = activity.getSupportFragmentManager();
                // The task fragment is looked up by tag in the activity's manager, so all list
                // fragments share one instance; commitAllowingStateLoss lets it be added even
                // after the activity has saved its state.
                LoadFilesTaskFragment task = (LoadFilesTaskFragment) fm.findFragmentByTag("LoadFilesTaskFragment");
                if (task == null) {
                    task = new LoadFilesTaskFragment();
                    fm.beginTransaction()
                            .add(task, "LoadFilesTaskFragment")
                            .commitAllowingStateLoss();
                }
                task.loadFiles(index, folder);
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshFolders", e);
        }
    }

    /**
     * Called when loading has finished: it clears the loading guard, hides the progress bar and
     * shows either a fresh adapter or the empty-list text.
     */
    public void setFileAdapter() {
        dirLoading = false;
        Log.i(TAG, "DIR LOADED, Setting adapter.");

        ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.loadingprogress);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }


        // Click listeners are attached only when there is data; with an empty list the previous
        // adapter, if any, stays set and only the no-files text is shown.
        if (FileListData.getInstance(index).size() > 0) {
            fileAdapter = new FileAdapter(context, index, this);
            fileList.setAdapter(fileAdapter);
            fileList.setOnItemClickListener(new RecordItemClickListener());
            fileList.setOnItemLongClickListener(new RecordItemLongClickListener());
            tvNoFiles.setVisibility(View.GONE);
        } else {
            tvNoFiles.setVisibility(View.VISIBLE);
        }
        // Bottom padding goes back to 0, which removes any space added by showAdditionalPadding.
        fileList.setPadding(fileList.getPaddingLeft(), fileList.getPaddingTop(), fileList.getPaddingRight(), 0);
    }

    /**
     * Status 1 records pending props and 2 records synced props for the item's file; any other
     * value changes only the in-memory item. fileAdapter must already be set.
     */
    public void setSyncStatus(int position, int status) {
        RecFileData temp = fileAdapter.getItem(position);
        if (temp != null) {
            temp.syncStatus = status;
            String filename = temp.filename;
            if (status == 1) {
                fileUtil.updatePendingProps(filename);
            } else if (status == 2) {
                fileUtil.updateSyncedProps(filename);
            }
        }
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Default preferences hold one entry per recording keyed by its filename, plus an optional
     * note under "note_" + filename. Renaming "a" to "b" moves "a" to "b" and "note_a" to
     * "note_b", renames the file on disk, and applies all edits together.
     */
    public void setNewFileName(int position, String newFileName) {
        RecFileData temp = fileAdapter.getItem(position);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(VoiceRecorderApp.getInstance().getApplicationContext());
        SharedPreferences.Editor spe = sharedPrefs.edit();
        // When the new name is already a key, only the toast is shown; nothing is renamed and the
        // editor is dropped without being applied.
        if (sharedPrefs.contains(newFileName)) {
            Toast.makeText(context, R.string.file_already_exists, Toast.LENGTH_SHORT).show();
        } else {
            spe.remove(temp.filename);
            String note = sharedPrefs.getString("note_"+temp.filename, null);
            if (note != null) {
                spe.remove("note_"+temp.filename);
                spe.putString("note_"+newFileName, note);
            }
            temp.filename = newFileName;
            File f = fileUtil.renameFile(temp.file, newFileName);
            temp.file = f;
            spe.putString(newFileName, temp.getSharedPrefsValue());
            SharedPreferencesCompat.apply(spe);
            fileAdapter.notifyDataSetChanged();
            refreshFolders(false);
        }
    }

    /**
     * Saves the note under "note_" + filename through fileUtil, updates the row at once, and then
     * reloads so the cached list matches.
     */
    public void noteAdded(int position, String note) {
        RecFileData temp = fileAdapter.getItem(position);
        fileUtil.saveProps("note_"+temp.filename, note);
        temp.note = note;
        fileAdapter.notifyDataSetChanged();
        refreshFolders(false);
    }

    /**
     * The adapter mixes header rows and recordings. Nothing is removed for position 0; for other
     * positions the row is removed, and its header goes too when nothing but another header or the
     * end of the list follows it.
     */
    public void removeItem(int position) {

        try {
            // Example: in [H, r1, H, r2], removing position 3 removes r2 and then the header at 2;
            // removing position 1 removes r1 and the header at 0, because the next row is a
            // header.
            if (position > 0) {
                RecFileData tempBefore = fileAdapter.getItem(position - 1);
                RecFileData tempAfter = null;
                if (fileAdapter.getCount() > position + 1) {
                    tempAfter = fileAdapter.getItem(position + 1);
                }
                fileAdapter.remove(fileAdapter.getItem(position));
                // drop a header that no longer has any items below it
                if (tempBefore != null & tempBefore.isHeader && (tempAfter == null || tempAfter.isHeader)) {
                    fileAdapter.remove(tempBefore);
                }
            }
            if (fileAdapter.getCount() == 0) {
                tvNoFiles.setVisibility(View.VISIBLE);
            }
            fileAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "Error in setting adapter:", e);
        }
    }

    /**
     * The clicked view's tag must be an Integer row position. The filename and position stored
     * here are what a later sync uploads and reports.
     */
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        RecFileData recFileData = (RecFileData) fileList.getItemAtPosition(position);
        filename = recFileData.filename;
        this.position = position;

        fileUtil.setParams(index, position);

        if (v.getId() == R.id.cloud) {
            // The stored provider is the enum's toString written in onProviderSelected; when none
            // is stored, the dialog asks and its answer arrives in onProviderSelected.
            String selectedSyncProvider =
                    PreferenceManager.getDefaultSharedPreferences(VoiceRecorderApp.getInstance().getApplicationContext()).getString("PREF_SELECTED_SYNC_PROVIDER",null);
            if (selectedSyncProvider == null) {
                SyncProviderDialog syncProviderDialog = SyncProviderDialog.newInstance();
                syncProviderDialog.setListener(this);
                syncProviderDialog.show(getActivity().getSupportFragmentManager(), "SyncProviderDialog");
            } else {
                // The comparison ignores case; a stored value that matches neither provider starts
                // no sync.
                if (selectedSyncProvider.equalsIgnoreCase(SyncProvider.GOOGLE_DRIVE.toString())) {
                    startGoogleDriveSync();
                }
                if (selectedSyncProvider.equalsIgnoreCase(SyncProvider.DROPBOX.toString())) {
                    startDropboxSync();
                }
            }
        }
        if (v.getId() == R.id.record_image) {
            MainAppData.getInstance().setAnimation(false);
            // The host must be a VoiceRecorder, since the cast is not checked.
            VoiceRecorder voiceRecorder = (VoiceRecorder) getActivity();
            voiceRecorder.playFile(recFileData.file.getAbsolutePath(), recFileData.duration);
        }
    }

    /**
     * Adds 88 dip of bottom padding only when it is 0, so repeated calls don't stack. Example: 0,
     * then show gives 88 dip in pixels, a second show leaves it, and hide brings it back to 0.
     */
    public static void showAdditionalPadding() {
        if (regularInstance != null) {
            if (regularInstance.fileList.getPaddingBottom() == 0) {
                regularInstance.setFileListPadding(regularInstance, 88);
            }
        }
        if (favoritesInstance != null) {
            if (favoritesInstance.fileList.getPaddingBottom() == 0) {
                favoritesInstance.setFileListPadding(favoritesInstance, 88);
            }
        }
    }

    /**
     * Subtracts 88 dip only when there is bottom padding, which assumes it was added by
     * showAdditionalPadding.
     */
    public static void hideAdditionalPadding() {
        if (regularInstance != null) {
            if (regularInstance.fileList.getPaddingBottom() > 0) {
                regularInstance.setFileListPadding(regularInstance, -88);
            }
        }
        if (favoritesInstance != null) {
            if (favoritesInstance.fileList.getPaddingBottom() > 0) {
                favoritesInstance.setFileListPadding(favoritesInstance, -88);
            }
        }
    }

    /**
     * Works on the given instance, not on this; the dip value is converted to pixels for that
     * instance's resources, and a negative diff shrinks the padding.
     */
    private void setFileListPadding(RecListFragment instance, int diff) {
        final int lp = instance.fileList.getPaddingLeft();
        final int tp = instance.fileList.getPaddingTop();
        final int rp = instance.fileList.getPaddingRight();
        final int bp = instance.fileList.getPaddingBottom();
        final int bpAdding =  (int) GraphicUtils.pxFromDip(instance.getResources(), diff);
        instance.fileList.setPadding(lp, tp, rp, bp + bpAdding);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "OnAttach");
        super.onAttach(activity);
        try {
            // The host must implement OnCompleteListener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            listener = (LongpressMenuFragment.OnCompleteListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
        }

        // Replays a resolution that onConnectionFailed could not start because no activity was
        // attached; the result comes back through onActivityResult.
        if (waitForToBeAttached && connResult != null) {
            Log.d(TAG, "starting...");
            try {
                connResult.startResolutionForResult(getActivity(), REQUEST_DRIVE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Exception while starting resolution activity", e);
            }
        }
    }

    /**
     * Uses the application object as context so the client does not hold a particular activity;
     * Drive.SCOPE_FILE limits access to files the app creates or opens.
     */
    private void startGoogleDriveSync() {
        if (googleApiClient == null) {
            // create the Drive API client
            googleApiClient = new GoogleApiClient.Builder(VoiceRecorderApp.getInstance())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // An already connected client would fire no new onConnected, so it is called directly;
        // otherwise connect leads to onConnected or onConnectionFailed.
        if (googleApiClient.isConnected()) {
            onConnected(null);
        } else {
            googleApiClient.connect();
        }
        // Announces sync_status 1 (pending) at once, before the upload has run;
        // requestSyncCompleted later sends 2 for the same row.
        Intent intent = new Intent(Consts.SYNC_INTENT_NAME);
        intent.putExtra("sync_status", 1);
        // A position and index both -1 are reported as row 1 of list 1.
        if ((position == -1) && (index == -1)) {
            intent.putExtra("position", 1);
            intent.putExtra("index", 1);
        } else {
            intent.putExtra("position", position);
            intent.putExtra("index", index);
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.sendBroadcast(intent);
    }

    /**
     * Builds the account manager on every call. With a linked account it uploads folder/filename
     * at once and reports the sync state; otherwise startLink opens the link flow and
     * onActivityResult resumes with REQUEST_LINK_TO_DBX.
     */
    private void startDropboxSync() {
        dbxAcctMgr = DbxAccountManager.getInstance(
                VoiceRecorderApp.getInstance(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        if (dbxAcctMgr.hasLinkedAccount()) {
            File file = new File(folder+"/"+filename);
            fileUtil.uploadFileToDropbox(file, folder);
            listener.onLongPressComplete(Consts.DATACHANGED_SYNC_STATUS, position, index, null, null);
        } else {
            dbxAcctMgr.startLink(getActivity(), REQUEST_LINK_TO_DBX);
        }
    }

    /**
     * Only AskFrequency.ALWAYS stores the choice, and a stored choice makes later cloud clicks
     * skip the dialog; any other frequency uses the provider for this one sync.
     */
    @Override
    public void onProviderSelected(SyncProvider selectedSyncProvider, AskFrequency askFrequency) {
        if (askFrequency == AskFrequency.ALWAYS) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VoiceRecorderApp.getInstance().getApplicationContext());
            SharedPreferences.Editor spe = sp.edit();
            spe.putString("PREF_SELECTED_SYNC_PROVIDER", selectedSyncProvider.toString());
            SharedPreferencesCompat.apply(spe);
        }
        if (selectedSyncProvider == SyncProvider.GOOGLE_DRIVE) {
            startGoogleDriveSync();
        }
        if (selectedSyncProvider == SyncProvider.DROPBOX) {
            startDropboxSync();
        }
        Log.d(TAG, "Selected " + selectedSyncProvider.toString() + " " + askFrequency.toString());
    }

    /**
     * Only RESULT_OK is acted on: after a Drive resolution the client connects, or uploads
     * directly if it is already connected; after a Dropbox link the pending file is uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DRIVE_RESOLUTION && resultCode == Activity.RESULT_OK) {
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            } else {
                uploadToDrive();
            }
        }
        if (requestCode == REQUEST_LINK_TO_DBX && resultCode == Activity.RESULT_OK) {
            File file = new File(folder+"/"+filename);
            fileUtil.uploadFileToDropbox(file, folder);
            listener.onLongPressComplete(Consts.DATACHANGED_SYNC_STATUS, position, index, null, null);
        }
    }

    /**
     * Clearing the static references stops the static padding methods from touching a fragment
     * that is not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (index == 1) {
            regularInstance = null;
        }
        if (index == 2) {
            favoritesInstance = null;
        }
    }

    /**
     * With all three folder IDs known it uploads straight away; otherwise it runs the
     * find-or-create chain, which ends in uploadToDrive.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (checkFoldersInPreferences()) {
            uploadToDrive();
        } else {
            findVoiceXFolder();
        }
    }

    /**
     * Decodes each stored ID into its field; a missing key leaves that field as it was, so IDs
     * found earlier in memory still count. Returns true only when all three are non-null.
     */
    private boolean checkFoldersInPreferences() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(VoiceRecorderApp.getInstance().getApplicationContext());

        String voiceXFolderString = prefs.getString("PREF_VOICE_X_FOLDER_DRIVE_ID", null);
        if (voiceXFolderString != null) {
            voiceXFolderId = DriveId.decodeFromString(voiceXFolderString);
        }

        String allRecordingsFolderString = prefs.getString("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", null);
        if (allRecordingsFolderString != null) {
            allRecordingsFolderId = DriveId.decodeFromString(allRecordingsFolderString);
        }

        String favoritesFolderString = prefs.getString("PREF_FAVORITES_FOLDER_DRIVE_ID", null);
        if (favoritesFolderString != null) {
            favoritesFolderId = DriveId.decodeFromString(favoritesFolderString);
        }

        return voiceXFolderId != null && allRecordingsFolderId != null && favoritesFolderId != null;
    }

    /**
     * Looks for a folder titled voicex among the root's children; the result goes to
     * findVoiceXFolderDone.
     */
    private void findVoiceXFolder() {
        Log.d(TAG, "Staring findVoiceXFolder");
        DriveFolder rootFolder = Drive.DriveApi.getRootFolder(googleApiClient);
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, VOICE_X_FOLDER))
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, FOLDER_MIME_TYPE))
                .build();
        rootFolder.queryChildren(googleApiClient, query).setResultCallback(findVoiceXFolderDone);
    }

    /**
     * Needs voiceXFolderId and searches only that folder's children.
     */
    private void findAllRecordingsFolder() {
        DriveFolder voiceXFolder = Drive.DriveApi.getFolder(googleApiClient, voiceXFolderId);
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, ALL_RECORDINGS_FOLDER))
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, FOLDER_MIME_TYPE))
                .build();
        voiceXFolder.queryChildren(googleApiClient, query).setResultCallback(findAllRecordingsFolderDone);
    }

    /**
     * Same search as findAllRecordingsFolder, for the favorites title.
     */
    private void findFavoritesFolder() {
        DriveFolder voiceXFolder = Drive.DriveApi.getFolder(googleApiClient, voiceXFolderId);
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, FAVORITES_FOLDER))
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, FOLDER_MIME_TYPE))
                .build();
        voiceXFolder.queryChildren(googleApiClient, query).setResultCallback(findFavoritesFolderDone);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "GoogleApiClient connection suspended");
    }

    /**
     * Without a resolution, a Play Services error dialog is shown if an activity is attached. With
     * one, the result is kept and the resolution starts now, or in onAttach when no activity is
     * attached.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "GoogleApiClient connection failed: " + result.toString());
        if (!result.hasResolution()) {
            if (getActivity() != null) {
                GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0).show();
            }
        } else {
            connResult = result;
            if (getActivity() != null) {
                Log.d(TAG, "Activity is there...");
                try {
                    result.startResolutionForResult(getActivity(), REQUEST_DRIVE_RESOLUTION);
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Exception while starting resolution activity", e);
                }
            }else {
                Log.d(TAG, "No activity...");
                waitForToBeAttached = true;
            }
        }
    }

    /**
     * Last step of a Drive upload. It rewrites the file's props from "--" separated fields:
     * "a--b--0--" splits into [a, b, 0] and is saved as "a--b--2--"; every '0' character in the
     * third field becomes '2'. The props must have at least three fields. It then broadcasts
     * sync_status 2 and disconnects the client.
     */
    ResultCallback<com.google.android.gms.common.api.Status> requestSyncCompleted = new
            ResultCallback<com.google.android.gms.common.api.Status>() {
                @Override
                public void onResult(com.google.android.gms.common.api.Status result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.d(TAG, "Error while searching for voicex folder");
                    } else {
                        String props[] = fileUtil.getFileProps(filename).split("--");
                        String propsString = props[0] + "--" + props[1] + "--" + props[2].replace("0", "2") + "--";
                        fileUtil.saveProps(filename, propsString);
                        Intent intent = new Intent(Consts.SYNC_INTENT_NAME);
                        intent.putExtra("sync_status", 2);
                        if ((position == -1) && (index == -1)) {
                            intent.putExtra("position", 1);
                            intent.putExtra("index", 1);
                        } else {
                            intent.putExtra("position", position);
                            intent.putExtra("index", index);
                        }
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                        lbm.sendBroadcast(intent);
                        if (googleApiClient != null) {
                            googleApiClient.disconnect();
                        }
                        Log.d(TAG, "Sync finished");
                    }
                }
            };

    /**
     * Takes the first match that is not trashed and closes the buffer before going on. With an ID,
     * set now or already loaded from preferences, it is saved and the allrecordings search
     * follows; with none, all three folders are created. A failed query ends the chain.
     */
    ResultCallback<DriveApi.MetadataBufferResult> findVoiceXFolderDone = new
            ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(DriveApi.MetadataBufferResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.d(TAG, "Error while searching for voicex folder");
                    } else {
                        if (result.getMetadataBuffer().getCount() > 0) {
                            for (Metadata metadata : result.getMetadataBuffer()) {
                                Log.d(TAG, "how much?");
                                if (!metadata.isTrashed()) {
                                    voiceXFolderId = metadata.getDriveId();
                                    break;
                                }
                            }
                        }
                        result.getMetadataBuffer().close();
                        if (voiceXFolderId != null) {
                            Log.d(TAG, "Found voicex folder");
                            saveFolderDriveId("PREF_VOICE_X_FOLDER_DRIVE_ID", voiceXFolderId);
                            findAllRecordingsFolder();
                        } else {
                            Log.d(TAG, "No voicex folder");
                            createFolders();
                        }
                    }
                }
            };

    /**
     * Also checks the title without regard to case. Only a found ID leads on to the favorites
     * search; when none is found the chain ends here and nothing is uploaded.
     */
    ResultCallback<DriveApi.MetadataBufferResult> findAllRecordingsFolderDone = new
            ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(DriveApi.MetadataBufferResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.d(TAG, "Error while searching for allrecordings folder");
                    } else {
                        if (result.getMetadataBuffer().getCount() > 0) {
                            for (Metadata metadata : result.getMetadataBuffer()) {
                                if (!metadata.isTrashed() && metadata.getTitle().equalsIgnoreCase(ALL_RECORDINGS_FOLDER)) {
                                    allRecordingsFolderId = metadata.getDriveId();
                                    break;
                                }
                            }
                        }
                        result.getMetadataBuffer().close();
                        if (allRecordingsFolderId != null) {
                            Log.d(TAG, "found allrecordings");
                            saveFolderDriveId("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", allRecordingsFolderId);
                            findFavoritesFolder();
                        }
                    }
                }
            };

    /**
     * When found, the ID is saved and the upload starts, which completes the discovery chain.
     */
    ResultCallback<DriveApi.MetadataBufferResult> findFavoritesFolderDone = new
            ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(DriveApi.MetadataBufferResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.d(TAG, "Error while searching for favorites folder");
                    } else {
                        if (result.getMetadataBuffer().getCount() > 0) {
                            for (Metadata metadata : result.getMetadataBuffer()) {
                                if (!metadata.isTrashed() && metadata.getTitle().equalsIgnoreCase(FAVORITES_FOLDER)) {
                                    favoritesFolderId = metadata.getDriveId();
                                    break;
                                }
                            }
                        }
                        result.getMetadataBuffer().close();
                        if (favoritesFolderId != null) {
                            Log.d(TAG, "found favorites");
                            saveFolderDriveId("PREF_FAVORITES_FOLDER_DRIVE_ID", favoritesFolderId);
                            uploadToDrive();
                        }
                    }
                }
            };

    /**
     * Stores the ID with encodeToString; checkFoldersInPreferences reads it back with
     * decodeFromString under the same key.
     */
    private void saveFolderDriveId(String key, DriveId driveId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VoiceRecorderApp.getInstance().getApplicationContext());
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(key, driveId.encodeToString());
        SharedPreferencesCompat.apply(spe);
    }

    /**
     * Creates voicex in the root; each creation callback saves its ID and then creates the next
     * folder, allrecordings and then favorites, both inside voicex.
     */
    private void createFolders() {
        Log.d(TAG, "createFolders()");
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(VOICE_X_FOLDER).build();
        Drive.DriveApi.getRootFolder(googleApiClient).createFolder(
                googleApiClient, changeSet).setResultCallback(voiceXFolderCreated);
    }

    /**
     * A failure stops the chain, so neither subfolder is created and no upload follows.
     */
    ResultCallback<DriveFolder.DriveFolderResult> voiceXFolderCreated = new
            ResultCallback<DriveFolder.DriveFolderResult>() {
                @Override
                public void onResult(DriveFolder.DriveFolderResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.e(TAG, "Couldn't create voicex folder");
                        return;
                    }
                    Log.d(TAG, "created voicex");
                    saveFolderDriveId("PREF_VOICE_X_FOLDER_DRIVE_ID", result.getDriveFolder().getDriveId());
                    voiceXFolderId = result.getDriveFolder().getDriveId();
                    createAllRecordingsFolder();
                }
            };

    private void createAllRecordingsFolder() {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(ALL_RECORDINGS_FOLDER).build();
        Drive.DriveApi.getFolder(googleApiClient, voiceXFolderId)
                .createFolder(googleApiClient, changeSet).setResultCallback(allRecordingsFolderCreated);
    }

    /**
     * On success the ID is saved before favorites is created, so a later connection finds it in
     * preferences.
     */
    ResultCallback<DriveFolder.DriveFolderResult> allRecordingsFolderCreated = new
            ResultCallback<DriveFolder.DriveFolderResult>() {
                @Override
                public void onResult(DriveFolder.DriveFolderResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.e(TAG, "Couldn't create all recordings folder");
                    } else {
                        Log.d(TAG, "Created allrecordings");
                        saveFolderDriveId("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", result.getDriveFolder().getDriveId());
                        allRecordingsFolderId = result.getDriveFolder().getDriveId();
                        createFavoritesFolder();
                    }
                }
            };

    private void createFavoritesFolder() {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(FAVORITES_FOLDER).build();
        Drive.DriveApi.getFolder(googleApiClient, voiceXFolderId)
                .createFolder(googleApiClient, changeSet).setResultCallback(favoritesFolderCreated);
    }

    /**
     * The last creation step; on success it starts the upload, because all three IDs are now set.
     */
    ResultCallback<DriveFolder.DriveFolderResult> favoritesFolderCreated = new
            ResultCallback<DriveFolder.DriveFolderResult>() {
                @Override
                public void onResult(DriveFolder.DriveFolderResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.e(TAG, "Couldn't create favorites folder");
                    } else {
                        Log.d(TAG, "Created favorites");
                        saveFolderDriveId("PREF_FAVORITES_FOLDER_DRIVE_ID", result.getDriveFolder().getDriveId());
                        favoritesFolderId = result.getDriveFolder().getDriveId();
                        //upload
                        uploadToDrive();
                    }
                }
            };

    /**
     * Asks Drive for new empty contents and handles the reply in initFile. It also clears the
     * deferred-resolution state and reports the sync state to the listener right away, before any
     * bytes are written.
     */
    private void uploadToDrive() {
        Log.d(TAG, "Staring upload to Drive");
        Drive.DriveApi.newDriveContents(googleApiClient).setResultCallback(initFile);

        fileToUpload = new File(folder+"/"+filename);
        waitForToBeAttached = false;
        connResult = null;
        listener.onLongPressComplete(Consts.DATACHANGED_SYNC_STATUS, position, index, null, null);
    }

    /**
     * Creates the Drive file titled with the recording's name as audio/mp3. A local folder path
     * containing "allrecordings" goes to allRecordingsFolderId, and any other path goes to
     * favoritesFolderId.
     */
    final private ResultCallback<DriveApi.DriveContentsResult> initFile = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.e(TAG, "Error while trying to create new file contents");
                return;
            }

            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(filename)
                    .setMimeType("audio/mp3")
                    .setStarred(false).build();

            if (folder.contains(ALL_RECORDINGS_FOLDER)) {
                Drive.DriveApi.getFolder(googleApiClient, allRecordingsFolderId)
                        .createFile(googleApiClient, changeSet, result.getDriveContents())
                        .setResultCallback(emptyFileCreated);
            } else {
                Drive.DriveApi.getFolder(googleApiClient, favoritesFolderId)
                        .createFile(googleApiClient, changeSet, result.getDriveContents())
                        .setResultCallback(emptyFileCreated);
            }
        }
    };

    /**
     * The file now exists with empty contents; the bytes are written on a worker thread because
     * that step blocks on await.
     */
    final private ResultCallback<DriveFolder.DriveFileResult> emptyFileCreated = new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.e(TAG, "Error while trying to create the file");
                Log.d(TAG, result.getStatus().toString());
                return;
            }
            Log.d(TAG, "Created a file: " + result.getDriveFile().getDriveId());
            new EditContentsAsyncTask().execute(result.getDriveFile());
        }
    };

    /**
     * Opens the Drive file for writing and blocks until it is open, so it must run off the main
     * thread. The local file is copied into memory in 1024-byte chunks and written in a single
     * call; true is returned once commit has been requested, without waiting for its result.
     */
    public class EditContentsAsyncTask extends AsyncTask<DriveFile, Void, Boolean> {
        @Override
        protected Boolean doInBackground(DriveFile... args) {
            DriveFile file = args[0];
            try {
                DriveApi.DriveContentsResult driveContentsResult = file.open(
                        googleApiClient, DriveFile.MODE_WRITE_ONLY, null).await();
                if (!driveContentsResult.getStatus().isSuccess()) {
                    return false;
                }
                DriveContents driveContents = driveContentsResult.getDriveContents();
                OutputStream outputStream = driveContents.getOutputStream();

                FileInputStream fileInputStream = new FileInputStream(fileToUpload);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int readNum;
                while ((readNum = fileInputStream.read(buf)) != -1) {
                    bos.write(buf, 0, readNum);
                }

                fileInputStream.close();
                outputStream.write(bos.toByteArray());

                driveContents.commit(googleApiClient, null);
                return true;
            } catch (IOException e) {
                Log.e(TAG, "IOException while appending to the output stream", e);
            }
            return false;
        }

        /**
         * Runs on the main thread: a failure is only logged, while success reports the upload and
         * asks Drive to sync, which finishes in requestSyncCompleted.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Log.e(TAG, "Error while editing contents");
                return;
            }
            listener.onLongPressComplete(Consts.DATACHANGED_FILE_UPLOADED, position, index, null, null);
            Log.d(TAG, "Successfully edited contents");

            Drive.DriveApi.requestSync(googleApiClient)
                    .setResultCallback(requestSyncCompleted);
            Log.d(TAG, "Finished with edit sequence");
        }
    }

    /**
     * A row tap plays the recording. It updates filename but not the position field, which only
     * onClick sets.
     */
    private class RecordItemClickListener implements ListView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "CLICK");
            RecFileData recFileData = (RecFileData) parent.getItemAtPosition(position);
            filename = recFileData.filename;

            fileUtil.setParams(index, position);
            MainAppData.getInstance().setAnimation(false);
            VoiceRecorder voiceRecorder = (VoiceRecorder) getActivity();
            if (voiceRecorder != null) {
                voiceRecorder.playFile(recFileData.file.getAbsolutePath(), recFileData.duration);
            }
        }
    }

    /**
     * Removes any open long-press menu from the child back stack and opens a new one inside the
     * tapped row. The row's placeholder gets id 100000 + position, so position 3 uses 100003,
     * letting replace target that row's view.
     */
    private class RecordItemLongClickListener implements ListView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            RecFileData recFileData = (RecFileData) parent.getItemAtPosition(position);
            Log.w(TAG, "RecordLog just got an item clicked: " + recFileData.filename);

            FragmentManager fm = getChildFragmentManager();
            Fragment aboutMenu = fm.findFragmentByTag("LongpressMenuFragment");
            if (aboutMenu != null)
                if (aboutMenu instanceof LongpressMenuFragment) {
                    getChildFragmentManager().popBackStack();
                }
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            View holder = view.findViewWithTag("placeholderForLongpressMenu");
            if (holder != null) {
                holder.setId(100000 + position);
                // The timestamp must be a string of milliseconds; it is turned into a
                // locale-formatted date for the menu.
                Date date = new Date(Long.parseLong(recFileData.timestamp));
                aboutMenu = LongpressMenuFragment.newInstance(
                        index,
                        position,
                        recFileData,
                        recFileData.filename,
                        folder,
                        destFolder,
                        date.toLocaleString());
                // The menu is added under the "firstlevel" back-stack entry, which is what
                // scrolling and the next long press pop.
                fragmentTransaction.replace(100000 + position, aboutMenu, "LongpressMenuFragment");
                fragmentTransaction.addToBackStack("firstlevel");
                fragmentTransaction.commit();
                VoiceRecorder.menuActive = true;
            }
            // Returning true consumes the press so no item click follows, even when the row has no
            // placeholder and no menu is shown.
            return true;
        }
    }
}
