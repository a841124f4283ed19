/*
 * Shows the recordings of one folder as a list and runs the per-row actions: play, share, delete,
 * rename, add a note, move to the destination folder and back up to Google Drive or Dropbox.
 * Loading is handed to a shared LoadFilesTaskFragment, which ends in onDirLoaded, where a fresh
 * FileAdapter is built from FileListData for this folder index. Rows reach the actions through the
 * adapter's click callbacks, a long-press contextual bar or an overflow popup. Most results go
 * back to the host activity through OnCompleteListener.onActionComplete. The target row and folder
 * are stored in the FileUtil singleton and in two static instance references, so that dialog,
 * sign-in and OAuth callbacks can reach the correct list.
 */
package com.zenrelix.voicerecorder.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dropbox.core.android.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.VoiceRecorderActivity;
import com.zenrelix.voicerecorder.audio.AskFrequency;
import com.zenrelix.voicerecorder.audio.RecFileData;
import com.zenrelix.voicerecorder.behavior.SystemBarBehavior;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.dbtasks.RecordingsUpdateTask;
import com.zenrelix.voicerecorder.files.DriveHelper;
import com.zenrelix.voicerecorder.files.DropBoxHelper;
import com.zenrelix.voicerecorder.files.FileListData;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.files.SyncProvider;
import com.zenrelix.voicerecorder.ui.PlayerActivity;
import com.zenrelix.voicerecorder.ui.adapters.FileAdapter;
import com.zenrelix.voicerecorder.ui.dialogs.AddNoteDialog;
import com.zenrelix.voicerecorder.ui.dialogs.RenameFileDialog;
import com.zenrelix.voicerecorder.ui.dialogs.SyncProviderDialog;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.ContentUriProvider;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.MainAppData;
import com.zenrelix.voicerecorder.util.Preferences;

import java.io.File;

public class RecListFragment extends Fragment implements View.OnClickListener,
		SyncProviderDialog.OnSyncProviderListener, RenameFileDialog.OnFileRenamedListener, AddNoteDialog.OnNoteChangedListener {
	private static final String TAG = "RecListFragment";
	private View rootView = null;
	/**
	 * Request code for the Google sign-in intent, matched in onActivityResult.
	 */
	private static final int RC_SIGN_IN = 1666;
	/**
	 * Set in onCreate for folder indexes 1 and 2 and cleared in onDestroy; the static sign-in
	 * callback and provider selection pick the instance to upload from through these.
	 */
	private static RecListFragment allRecordingsFragment;
	private static RecListFragment favoritesFragment;

	private DriveHelper driveHelper;
	private GoogleSignInClient signInClient;
	private LinearLayout emptyView;
	/**
	 * Null until onDirLoaded finds a non-empty list, then replaced on every such load.
	 */
	public FileAdapter adapter;
	private ConnectionResult connectionResult = null;
	private boolean uploadInProgress = false;
	/**
	 * Guard against starting a second load while one runs; set in refreshFolders and cleared only
	 * in onDirLoaded.
	 */
	private boolean loadingFiles = false;
	/**
	 * First visible row at the last time the child back stack was popped, compared in the scroll
	 * listener.
	 */
	private int scrollPosition = 0;
	private ListView listView = null;
	/**
	 * Folder index from the arguments; the values 1 and 2 choose the static reference and the
	 * saved-state keys.
	 */
	private int folderIndex = 0;
	private LongpressMenuFragment.OnCompleteListener onCompleteListener;
	/**
	 * Row targeted by the upload methods; it is set on row clicks and sync requests and kept
	 * across recreation.
	 */
	private String selectedFilename;
	private int selectedPosition = 0;
	private String folderPath;
	private String destFolderPath;
	/**
	 * True while a Dropbox OAuth flow launched for this list is pending; onResume consumes it.
	 */
	private boolean dropboxAuthStarted = false;
	private Context appContext;
	/**
	 * Non-null while the contextual bar is shown; it blocks a second bar and lets delete, item
	 * click and share end it.
	 */
	private ActionMode actionMode;
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle("Actions");
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.action_bar_selected, menu);
			// Kept so the bar can be finished from outside the callback, such as after a confirmed
			// delete.
			actionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_bar_delete:
					try {
						// The row was marked checked in onItemLongClick, so the list's checked
						// position identifies the item to act on.
						int itemPos = listView.getCheckedItemPosition();
						RecFileData itemData = (RecFileData) listView.getItemAtPosition(itemPos);

						// The bar stays open here and is finished only in onDeleteConfirmed, so
						// cancelling the dialog leaves the selection in place.
						showDeleteDialog(itemPos, itemData.getFileName());
					} catch (Exception e) {
						Crashlytics.recordException(e);
					}
					return true;

				case R.id.action_bar_share:
					try {
						int itemPos = listView.getCheckedItemPosition();
						RecFileData itemData = (RecFileData) listView.getItemAtPosition(itemPos);

						shareFile(itemData.getFileName());
						mode.finish();
					} catch (Exception e) {
						Crashlytics.recordException(e);
					}
					return true;

				default:
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the choices removes the highlight and stops a stale checked position from
			// being read by the next bar.
			listView.clearChoices();
			actionMode = null;
		}
	};

	/**
	 * The host activity must implement OnCompleteListener because every finished action is
	 * reported through it; a wrong host fails at attach time with the activity named in the
	 * message.
	 */
	@Override
	public void onAttach(Context context) {
		Log.d(TAG, "OnAttach");
		super.onAttach(context);
		try {
			onCompleteListener = (LongpressMenuFragment.OnCompleteListener) getActivity();
		} catch (final ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement OnCompleteListener");
		}
	}

	@Override
	public void onClick(View view) {
		// Each clickable view in a row carries its row position as its tag.
		int tagPosition = (int) view.getTag();
		RecFileData itemData = (RecFileData) listView.getItemAtPosition(tagPosition);
		selectedFilename = itemData.getFileName();
		selectedPosition = tagPosition;
		// Records this folder and row in the shared FileUtil, because onProviderSelected and
		// onSignedIn read the index back from there to find the target list.
		FileUtil.getInstance().setPositionAndIndex(folderIndex, tagPosition);
		if (view.getId() == R.id.backup) {
			String syncProvider = Preferences.getSelectedSyncProvider();
			// A null provider means no remembered choice, so the dialog asks and its answer
			// arrives in onProviderSelected.
			if (syncProvider == null) {
				SyncProviderDialog frag = SyncProviderDialog.newInstance();
				frag.setListener(this);
				try {
					// show throws IllegalStateException once state is saved; the click is then
					// dropped silently.
					frag.show(getActivity().getSupportFragmentManager(), "SyncProviderDialog");
				} catch (IllegalStateException e) {
					// ignored
				}
			} else {
				if (syncProvider.equalsIgnoreCase(SyncProvider.GOOGLE_DRIVE.toString())) {
					uploadToDrive();
				}
				if (syncProvider.equalsIgnoreCase(SyncProvider.DROPBOX.toString())) {
					uploadToDropbox();
				}
			}
		} else if (view.getId() == R.id.play_pause_view || view.getId() == R.id.play_image_view) {
			Log.i(TAG, "CLICK IMAGE");
			MainAppData appData = MainAppData.getInstance();
			// Turned off before opening the player; the scroll listener turns it back on.
			appData.setAnimation(false);
			VoiceRecorderActivity act = (VoiceRecorderActivity) getActivity();
			if (act == null) {
				return;
			}
			// Rows with no backing file never open the player.
			if (itemData.getFile() == null) {
				return;
			}
			try {
				Intent intent = new Intent(getActivity(), PlayerActivity.class);
				intent.putExtra("extra_parcel", itemData);
				Log.i(TAG, "CLICK IMAGE START");
				startActivity(intent);
			} catch (IllegalStateException e) {
				Log.e(TAG, "playFile() called after on save instance state, ignored", e);
			}
		} else if (view.getId() == R.id.overflow_button) {
			// Creating the instance of PopupMenu
			showPopupMenu(view);
		}
	}

	/**
	 * Starts the contextual bar and marks the pressed row checked so the bar's actions can read
	 * it; returning true consumes the press so no item click follows.
	 */
	private boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		// Already in contextual mode, don't open one more
		if (actionMode != null) {
			return true;
		}
		((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
		adapter.setSelectedPosition(position);
		listView.setItemChecked(position, true);
		return true;
	}

	/**
	 * A plain tap unchecks the row, opens the player with the row's data as a parcel and ends any
	 * open contextual bar. Every failure is only logged.
	 */
	private class RecordItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			Log.i(TAG, "CLICK");
			listView.setItemChecked(position, false);
			try {
				RecFileData itemData = (RecFileData) listView.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(), PlayerActivity.class);
				intent.putExtra("extra_parcel", itemData);
				startActivity(intent);
				Log.i(TAG, "CLICK STARTED");
				if (null != actionMode) {
					actionMode.finish();
				}
			} catch (final Throwable e) {
				Log.e(TAG, "playFile() called after on save instance state, ignored", e);
			}
		}
	}

	/**
	 * The argument keys must match the ones read in onCreate.
	 */
	public static RecListFragment newInstance(String folderPath, String destFolderPath, int folderIndex) {
		final RecListFragment fragment = new RecListFragment();
		final Bundle args = new Bundle();
		args.putString("folder", folderPath);
		args.putString("destFolder", destFolderPath);
		args.putInt("index", folderIndex);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read before refreshFolders, which passes folderIndex and folderPath to the
		// loader.
		folderIndex = getArguments().getInt("index");
		folderPath = getArguments().getString("folder");
		destFolderPath = getArguments().getString("destFolder");
		// Starts loading before the view exists; onDirLoaded falls back to getView and null-checks
		// the views for this case.
		refreshFolders(false);
		if (folderIndex == 1) {
			allRecordingsFragment = this;
		}
		if (folderIndex == 2) {
			favoritesFragment = this;
		}

		driveHelper = DriveHelper.getInstance();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Built once per instance; its sign-in intent is launched from onProviderSelected.
		if (signInClient == null) {
			// Configure sign-in to request the user's ID, email address, and basic
			// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
					.build();
			// Build a GoogleSignInClient with the options specified by gso.
			signInClient = GoogleSignIn.getClient(getActivity().getApplicationContext(), gso);
		}

		rootView = inflater.inflate(R.layout.activity_main, container, false);
		listView = (ListView) rootView.findViewById(R.id.listview);
		emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
		SystemBarBehavior.applyInsets(listView);

		appContext = App.getInstance();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				MainAppData appData = MainAppData.getInstance();
				appData.setAnimation(true);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Pops this fragment's child back stack once the list has scrolled more than four
				// rows from the last recorded spot. Example: from 0, a first visible row of 5
				// gives 5 > 4, so it pops and records 5; moving on to 8 gives 3, so nothing
				// happens.
				if (Math.abs(scrollPosition - firstVisibleItem) > 4) {
					scrollPosition = firstVisibleItem;
					try {
						getChildFragmentManager().popBackStack();
					} catch (IllegalStateException e) {
						// ignored
					}
				}
			}
		});
		// Dialogs restored by the FragmentManager come back without listeners, so they are wired
		// again here.
		if (savedInstanceState != null) {
			SyncProviderDialog frag = (SyncProviderDialog) getActivity().getSupportFragmentManager().findFragmentByTag("SyncProviderDialog");
			if (frag != null) {
				// Either list may receive the provider choice, because onProviderSelected finds
				// the target list through FileUtil's index.
				frag.setListener(this);
			}
			// The rename dialog goes back to the list whose row it was opened from.
			RenameFileDialog renameDialog = (RenameFileDialog) getActivity().getSupportFragmentManager().findFragmentByTag("RenameFileDialog");
			if (renameDialog != null && FileUtil.getInstance().getIndex() == folderIndex) {
				renameDialog.setOnFileRenamedListener(this);
			}

			// Restores the row and pending Dropbox flag written by onSaveInstanceState under
			// matching keys; an index other than 1 or 2 restores nothing.
			if (folderIndex == 1) {
				selectedFilename = savedInstanceState.getString("all_recordings_filename_key", null);
				selectedPosition = savedInstanceState.getInt("all_recordings_position_key", 0);
				dropboxAuthStarted = savedInstanceState.getBoolean("all_recordings_dropbox_auth_started_key", false);
			}

			if (folderIndex == 2) {
				selectedFilename = savedInstanceState.getString("favorites_filename_key", null);
				selectedPosition = savedInstanceState.getInt("favorites_position_key", 0);
				dropboxAuthStarted = savedInstanceState.getBoolean("favorites_dropbox_auth_started_key", false);
			}
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static reference stops static callbacks from reaching a destroyed instance.
		if (folderIndex == 1) {
			allRecordingsFragment = null;
		}
		if (folderIndex == 2) {
			favoritesFragment = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "CallLog onResume about to load recording list again, does this work?");
		// Reloads when the activity reports new recordings, or when this folder's list was already
		// loaded once.
		if (VoiceRecorderActivity.isRefreshNeeded()) {
			Log.i(TAG, "RecordLog Refreshing Folder, new recordings");
			refreshFolders(false);
		} else if (FileListData.isLoaded(folderIndex)) {
			refreshFolders(false);
		}
		// This runs on every resume, after any folder refresh. The flag is cleared before reading
		// the token, so a missing or empty token ends the pending Dropbox flow instead of
		// retrying on every resume.
		if (dropboxAuthStarted) {
			dropboxAuthStarted = false;
			String accessToken = Auth.getOAuth2Token();
			if (accessToken != null && accessToken.length() > 0) {
				Preferences.setDropboxAccessToken(accessToken);
				Preferences.setDropboxTokenError(false);
				Preferences.setDropboxLinked(true);
				Preferences.setCloudAutoSync(true);
			}

			// The upload uses selectedFilename, which may have been restored from saved state
			// after the OAuth screen.
			if (accessToken != null && accessToken.length() > 0) {
				uploadToDropbox();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only folders 1 and 2 save their selection; other indexes lose it on recreation.
		if (folderIndex == 1) {
			outState.putString("all_recordings_filename_key", selectedFilename);
			outState.putInt("all_recordings_position_key", selectedPosition);
			outState.putBoolean("all_recordings_dropbox_auth_started_key", dropboxAuthStarted);
		}

		if (folderIndex == 2) {
			outState.putString("favorites_filename_key", selectedFilename);
			outState.putInt("favorites_position_key", selectedPosition);
			outState.putBoolean("favorites_dropbox_auth_started_key", dropboxAuthStarted);
		}
	}

	/**
	 * Asks the shared headless LoadFilesTaskFragment to load this folder; force skips the
	 * in-progress guard. The result comes back through onDirLoaded.
	 */
	public void refreshFolders(boolean force) {
		try {
			if (!force) {
				if (loadingFiles) {
					Log.d(TAG, "Refresh all from Service, DIR LOADING ALREADY, returning...");
					return;
				}
			}
			loadingFiles = true;

			// No default storage location means nothing can be loaded.
			if (Preferences.getDefStorageLoc() == null) {
				return;
			}
			FragmentActivity act = getActivity();
			if (act == null) {
				return;
			}

			FragmentManager fm = act.getSupportFragmentManager();
			// One loader fragment, found by tag in the activity's manager, serves every list. It
			// is added with commitAllowingStateLoss so a refresh after state is saved still works.
			LoadFilesTaskFragment newFragment = (LoadFilesTaskFragment) fm.findFragmentByTag("LoadFilesTaskFragment");
			if (newFragment == null) {
				newFragment = new LoadFilesTaskFragment();
				fm.beginTransaction().add(newFragment, "LoadFilesTaskFragment").commitAllowingStateLoss();
			}
			newFragment.startLoading(folderIndex, folderPath);
		} catch (Exception e) {
			Log.e(TAG, "refreshFolders", e);
		}
	}

	/**
	 * Runs once loading ends: it clears the guard, hides the progress bar and either binds a new
	 * adapter over FileListData for this index or shows the empty view.
	 */
	public void onDirLoaded() {
		Log.d(TAG, "DIR LOADED, Setting adapter.");
		loadingFiles = false;
		if (rootView == null) {
			rootView = getView();
		}
		if (rootView != null) {
			ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
		}
		// Click listeners are attached only along with an adapter, so an empty folder has no row
		// handlers.
		if (FileListData.getFileList(folderIndex).size() > 0 && listView != null && emptyView != null) {
			adapter = new FileAdapter(getActivity(), folderIndex, this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new RecordItemClickListener());
			listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
			emptyView.setVisibility(View.GONE);
		} else {
			if (emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		if (listView != null) {
			listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
		}
	}

	public void removeItemAt(int itemPosition) {
		try {
			// If there's a group previous to item being deleted
			if (itemPosition > 0) {
				RecFileData previousItem = (RecFileData) adapter.getItem(itemPosition - 1);
				RecFileData nextItem = null;
				if (adapter.getCount() > itemPosition + 1) {
					nextItem = (RecFileData) adapter.getItem(itemPosition + 1);
				}
				adapter.remove((RecFileData) adapter.getItem(itemPosition));
				if (previousItem != null && previousItem.isStarred() && (nextItem == null || nextItem.isStarred())) {
					adapter.remove(previousItem);
				}
			}
			if (adapter.getCount() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e(TAG, "Error in setting adapter:", e);
		}
	}

	/**
	 * Saves the note in the database under the current filename, updates the in-memory row at
	 * once, then reloads the folder.
	 */
	public void updateNote(int itemPosition, String note) {
		RecFileData itemData = (RecFileData) adapter.getItem(itemPosition);
		if (itemData != null) {
			String oldFilename = itemData.getFileName();
			if (!TextUtils.isEmpty(oldFilename)) {
				RecordingsUpdateTask updateTask = new RecordingsUpdateTask(note);
				updateTask.execute(oldFilename);
			} else {
				// An empty filename is only reported; the in-memory note still changes.
				Crashlytics.recordException(new IllegalArgumentException("Filename is empty!"));
			}
			itemData.setNote(note);
			adapter.notifyDataSetChanged();
			refreshFolders(false);
		}
	}
	
	public void setSyncStatus(int itemPosition, int providerIndex) {
		Log.d(TAG, "setSyncStatus");
		RecFileData itemData = (RecFileData) adapter.getItem(itemPosition);
		// Starred rows are skipped. providerIndex 1 marks the recording uploaded, 2 marks it
		// synced, and any other value changes only the row.
		if (itemData != null && !itemData.isStarred()) {
			itemData.setPosition(providerIndex);
			String filename = itemData.getFileName();
			if (providerIndex == 1) {
				FileUtil.markRecordingUploaded(filename);
			} else if (providerIndex == 2) {
				FileUtil.markRecordingSynced(filename);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Refuses a name already present in the database, showing a toast. Otherwise it renames the
	 * file on disk, updates the row, and has the database record under the old name take the new
	 * name and path.
	 */
	public void renameItem(int itemPosition, String newFileName) {
		Recordings dbRecord = Recordings.loadRecording(newFileName);
		if (dbRecord != null) {
			Toast.makeText(appContext, R.string.name_taken, Toast.LENGTH_SHORT).show();
			return;
		}
		RecFileData itemData = (RecFileData) adapter.getItem(itemPosition);
		if (itemData != null) {
			String oldFilename = itemData.getFileName();
			itemData.setFileName(newFileName);
			File newFile = FileUtil.renameFile(itemData.getFile(), newFileName);
			itemData.setFile(newFile);

			if (!TextUtils.isEmpty(oldFilename)) {
				RecordingsUpdateTask updateTask = new RecordingsUpdateTask(newFileName, newFile.getAbsolutePath());
				updateTask.execute(oldFilename);
			} else {
				Crashlytics.recordException(new IllegalArgumentException("Filename is empty!"));
			}

			adapter.notifyDataSetChanged();
			refreshFolders(false);
		}
	}

	@Override
	public void onFileRenamed(final String newName, int position) {
		// The rename dialog returns the name without its extension, so the file's own one is appended.
		String extension = selectedFilename.substring(selectedFilename.lastIndexOf("."));
		// The host activity receives the new full name and the row position under
		// Consts.backupFoundCode.
		this.onCompleteListener.onActionComplete(Consts.backupFoundCode, position, folderIndex, newName + extension, null);
	}

	@Override
	public void onProviderSelected(SyncProvider syncProvider, AskFrequency frequency) {
		// Only ALWAYS stores the choice, so later backups skip the dialog; other frequencies ask
		// again next time.
		if (frequency == AskFrequency.ALWAYS) {
			Preferences.setSelectedSyncProvider(syncProvider.toString());
		}
		// Reads the index from FileUtil instead of this instance's field, because the dialog may
		// be attached to the other list.
		int folderIndex = FileUtil.getInstance().getIndex();
		if (syncProvider == SyncProvider.GOOGLE_DRIVE) {
			Intent signInIntent = signInClient.getSignInIntent();
			// The sign-in result returns to this instance's onActivityResult, and onSignedIn then
			// uploads from the list matching FileUtil's index.
			startActivityForResult(signInIntent, RC_SIGN_IN);
		}

		if (syncProvider == SyncProvider.DROPBOX) {
			// dropbox: if not logged in
			if (!Preferences.isDropboxLinked()) {
				// The OAuth screen leaves the app; the flag set next makes that list's onResume
				// read the token and upload on return.
				Auth.startOAuth2Authentication(App.getInstance(), "YOUR_DROPBOX_APP_KEY");
				if (folderIndex == 1 && allRecordingsFragment != null) {
					allRecordingsFragment.dropboxAuthStarted = true;
				} else if (folderIndex == 2 && favoritesFragment != null) {
					favoritesFragment.dropboxAuthStarted = true;
				}
			} else {
				if (folderIndex == 1 && allRecordingsFragment != null) {
					allRecordingsFragment.uploadToDropbox();
				} else if (folderIndex == 2 && favoritesFragment != null) {
					favoritesFragment.uploadToDropbox();
				}
			}
		}
		Log.d(TAG, "Selected " + syncProvider.toString() + " " + frequency.toString());
	}

	@Override
	public void onNoteChanged(String note, int position) {
		Log.d(TAG, "onNoteChanged");
		// The note travels to the host activity under Consts.restoreCompleteCode together with the
		// row position.
		this.onCompleteListener.onActionComplete(Consts.restoreCompleteCode, position, folderIndex, null, note);
	}

	private void showRenameDialog(String filename, int position, String currNote) {
		String name = "";
		// The field is prefilled with the note when one exists, otherwise with the filename up to
		// its last dot, as in "memo.m4a" to "memo".
		if (currNote != null && !TextUtils.isEmpty(currNote)) {
			name = currNote;
		} else {
			name = filename.substring(0, selectedFilename.lastIndexOf("."));
		}
		RenameFileDialog renameDialog = RenameFileDialog.newInstance(name, position);
		renameDialog.setOnFileRenamedListener(this);
		renameDialog.show(getActivity().getSupportFragmentManager(), "RenameFileDialog");
	}

	private void showAddNoteDialog(String filename, int position) {
		Recordings dbItem = Recordings.loadRecording(filename);
		// Recordings with no database record get no note dialog.
		if (dbItem == null) {
			return;
		}
		AddNoteDialog dialog = AddNoteDialog.newInstance(dbItem.getNote(), position);
		dialog.setNoteChangedListener(this);
		dialog.show(getActivity().getSupportFragmentManager(), "AddNoteDialog");
	}
	
	/**
	 * Popup-menu route to a backup; it records the target row the same way a click on the backup
	 * view does in onClick.
	 */
	private void onSyncRequested(String filename, int position) {
		this.selectedFilename = filename;
		this.selectedPosition = position;
		FileUtil.getInstance().setPositionAndIndex(folderIndex, position);

		String syncProvider = Preferences.getSelectedSyncProvider();
		if (syncProvider == null) {
			SyncProviderDialog frag = SyncProviderDialog.newInstance();
			frag.setListener(this);
			try {
				frag.show(getActivity().getSupportFragmentManager(), "SyncProviderDialog");
			} catch (IllegalStateException e) {
				// ignored
			}
		} else {
			if (syncProvider.equalsIgnoreCase(SyncProvider.GOOGLE_DRIVE.toString())) {
				uploadToDrive();
			}
			if (syncProvider.equalsIgnoreCase(SyncProvider.DROPBOX.toString())) {
				uploadToDropbox();
			}
		}
	}
	
	private void shareFile(String fileName) {
		// The share text is the filename plus an app string. The recording itself is attached as a
		// content URI granted for reading.
		Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
				.setHtmlText(fileName + "<br><br>" + getString(R.string.shared_using_simple_recorder))
				.setType("audio/*")
				.setSubject(getString(R.string.title_share_subject))
				.getIntent();
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Uri uri = null;
		try {
			String authority = "com.zenrelix.voicerecorder.attach.fileprovider";
			File file = new File(folderPath + "/" + fileName);
			// A URI failure abandons the share. A null URI shares the text only.
			uri = ContentUriProvider.getUri(getActivity(), authority, file);
			if (uri != null) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		} catch (Throwable t) {
			Log.e(TAG, "getUriForFile", t);
			return;
		}
		try {
			startActivity(shareIntent);
		} catch (final ActivityNotFoundException e) {
			shareIntent = Intent.createChooser(shareIntent,
					getString(R.string.play_chooser_title));
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(shareIntent);
		}
	}

	private boolean onPopupMenuItemClick(int position, RecFileData item, MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.rename:
				showRenameDialog(item.getFileName(), position, item.getNote());
				return true;

			case R.id.share_item:
				shareFile(item.getFileName());
				return true;

			case R.id.delete:
				showDeleteDialog(position, item.getFileName());
				return true;

			case R.id.add_note:
				showAddNoteDialog(item.getFileName(), position);
				return true;

			case R.id.backup:
				onSyncRequested(item.getFileName(), position);
				return true;

			case R.id.save_to_sd:
				// Moves the file from folderPath to destFolderPath.
				renameFile(position, item.getFileName());
				return true;

			default:
				return false;
		}
	}

	private void showPopupMenu(View view) {
		PopupMenu popup = new PopupMenu(getContext(), view);
		popup.getMenuInflater().inflate(R.menu.item_actions_menu, popup.getMenu());
		((MenuBuilder) popup.getMenu()).setOptionalIconsVisible(true);
		int position = (Integer) view.getTag();
		RecFileData itemData = (RecFileData) listView.getItemAtPosition(position);
		// The row position and data are captured when the menu opens, not when an item is picked.
		popup.setOnMenuItemClickListener(item -> onPopupMenuItemClick(position, itemData, item));
		popup.show();
	}

	private void showDeleteDialog(int position, String filename) {
		Dialog dialog = new MaterialAlertDialogBuilder(getContext())
				.setTitle(R.string.delete_recording_question_mark)
				.setMessage(R.string.confirm_delete_recording)
				.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> onDeleteConfirmed(position, filename, dialogInterface, which))
				.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> dismissDialog(dialogInterface, which))
				.create();

		Window window = dialog.getWindow();
		if (window != null) {
			// Centred and then shifted 200 pixels down from the centre.
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.gravity = Gravity.CENTER;
			lp.x = 0;
			lp.y = 200;
			window.setAttributes(lp);
		}

		dialog.show();
	}

	/**
	 * Deletes the file from this folder on disk, then reports the row position and folder to the
	 * host activity.
	 */
	private void deleteFile(int position, String filename) {
		File toBeRemovedFile = new File(this.folderPath + "/" + filename);
		FileUtil.deleteFile(toBeRemovedFile);
		this.onCompleteListener.onActionComplete(Consts.fileDeletedCode, position, folderIndex, null, null);
	}

	private void renameFile(int position, String filename) {
		File sourceFile = new File(this.folderPath + "/" + filename);
		File destFile = new File(this.destFolderPath + "/" + filename);
		// A failed move only logs, so no sync, report or database update follows.
		if (!sourceFile.renameTo(destFile)) {
			Log.e(TAG, "Unable to move " + filename);
			return;
		}
		DropBoxHelper.getInstance().syncRecording(sourceFile, destFile, folderIndex);
		this.onCompleteListener.onActionComplete(Consts.fileMovedCode, position, folderIndex, null, null);
		// The database location flag is 1 for a move out of folder 1 and 0 for a move out of
		// folder 2; other indexes skip the update. The record is found by the moved filename.
		int inLocation = -1;
		if (folderIndex == 1) {
			inLocation = 1;
		} else if (folderIndex == 2) {
			inLocation = 0;
		}
		if (inLocation != -1) {
			if (!TextUtils.isEmpty(selectedFilename)) {
				RecordingsUpdateTask updateTask = new RecordingsUpdateTask(destFile.getAbsolutePath(), inLocation);
				updateTask.execute(filename);
			} else {
				Crashlytics.recordException(new IllegalArgumentException("Filename is empty!"));
			}
		}
	}

	private void onDeleteConfirmed(int itemPos, String filename,  DialogInterface dialogInterface, int which) {
		deleteFile(itemPos, filename);
		// Ends the contextual bar when the delete came from it.
		if (null != actionMode) {
			actionMode.finish();
		}
	}

	private static void dismissDialog(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
	}

	private void uploadToDropbox() {
		// Needs both a folder and a selected filename; otherwise nothing is uploaded or reported.
		if (!TextUtils.isEmpty(folderPath) && !TextUtils.isEmpty(selectedFilename)) {
			File file = new File(folderPath + "/" + selectedFilename);
			DropBoxHelper.getInstance().uploadToDropbox(file);
			this.onCompleteListener.onActionComplete(Consts.uploadStartedCode, selectedPosition, folderIndex, null, null);
		}
	}

	private void uploadToDrive() {
		if (!TextUtils.isEmpty(folderPath) && !TextUtils.isEmpty(selectedFilename)) {
			Log.d(TAG, "Staring upload to Drive");
			File file = new File(folderPath + "/" + selectedFilename);
			// The file is only queued here; the activity is told the upload started.
			driveHelper.addToUploadQueue(file);
			uploadInProgress = false;
			connectionResult = null;
			this.onCompleteListener.onActionComplete(Consts.uploadStartedCode, selectedPosition, folderIndex, null, null);
			// Broadcasts status 1 for the row, the same value setSyncStatus treats as uploaded.
			FileUtil.getInstance().broadcastSyncStatusAt(selectedPosition, folderIndex, 1);
		}
	}

	/**
	 * Both listeners run asynchronously once the sign-in task completes.
	 */
	private void handleSignInResult(Intent result) {
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.addOnSuccessListener(googleSignInAccount -> onSignedIn(googleSignInAccount))
				.addOnFailureListener(e -> onSignInFailed(e));
	}

	private static void onSignedIn(GoogleSignInAccount googleSignInAccount) {
		if (LogConfig.verboseEnabled) {
			Log.d(TAG, "Signed in as " + googleSignInAccount.getEmail());
		}
		// Drive is flagged connected even when no registered list matches FileUtil's index and
		// nothing is uploaded.
		Preferences.setDriveConnected(true);
		int selectedFolder = FileUtil.getInstance().getIndex();
		if (selectedFolder == 1 && allRecordingsFragment != null) {
			allRecordingsFragment.uploadToDrive();
		} else if (selectedFolder == 2 && favoritesFragment != null) {
			favoritesFragment.uploadToDrive();
		}
	}

	private static void onSignInFailed(Exception e) {
		Log.e(TAG, "Unable to sign in: " + e.getMessage());
		Preferences.setDriveConnected(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case RC_SIGN_IN:
				if (resultCode == Activity.RESULT_OK && data != null) {
					handleSignInResult(data);
				} else {
					Preferences.setDriveConnected(false);
				}
				break;

			case 6661:
				// On success this re-runs the Dropbox upload for the saved selection, without the
				// empty-name checks that uploadToDropbox makes.
				if (resultCode == Activity.RESULT_OK) {
					File file = new File(folderPath + "/" + selectedFilename);
					DropBoxHelper.getInstance().uploadToDropbox(file);
					this.onCompleteListener.onActionComplete(Consts.uploadStartedCode, selectedPosition, folderIndex, null, null);
				}
				break;
		}
	}
}
