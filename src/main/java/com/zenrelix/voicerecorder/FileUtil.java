/*
 * Manages voice recordings on external storage and mirrors them to a cloud provider chosen in
 * preferences. Each file's metadata is stored in default SharedPreferences under the file name as
 * "timestamp--duration--status--". The status field goes from 0 to 1 when a Dropbox upload starts
 * and to 2 when it ends, and from 0 to 2 for Drive. New recordings enter through
 * checkRecorderFile, which numbers, renames and registers them. Delete, rename and move repeat
 * local changes in the remote allrecordings and favorites folders. A Drive upload is a chain of
 * callbacks that finds or creates the voicex folders before writing, and each finished sync is
 * reported by a local broadcast with index, position and a sync_status code.
 */
package com.zenrelix.voicerecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.google.android.gms.common.ConnectionResult;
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
import com.zenrelix.lib.util.SharedPreferencesCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One instance is the listener for Dropbox file changes and Google API connection events, so it
 * carries a whole upload; fromService, moved, index, position and fileToUploadToDrive hold that
 * upload's state for the later callbacks.
 */
public class FileUtil implements DbxFile.Listener, GoogleApiClient.ConnectionCallbacks,
				GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "FileUtil";

	private Context context;
	/**
	 * Created from the linked account the first time a Dropbox operation runs and reused after
	 * that; while it is null, checkSync does nothing.
	 */
	private DbxFileSystem dbxFs = null;
	private DbxAccountManager dbxAcctMgr;
	/**
	 * Recording handed in by checkRecorderFile and moved into place later by renameFile(int,
	 * String, int).
	 */
	private File temporaryFile;

	public static final String VOICE_X_FOLDER = "voicex";
	public static final String ALL_RECORDINGS_FOLDER = "allrecordings";
	public static final String FAVORITES_FOLDER = "favorites";

	public static final String VOICE_X_ALL_RECORDINGS_FOLDER = "/voicex/allrecordings";
	public static final String VOICE_X_FAVORITES_FOLDER = "/voicex/favorites";

	/**
	 * index and position are set by setParams and echoed in each sync broadcast; -1 means unset,
	 * which requestSyncCompleted replaces with 1.
	 */
	private int index = -1;
	private int position = -1;
	/**
	 * Select the sync_status that sendBroadcast sends: fromService gives 1, otherwise moved gives
	 * 3, otherwise 2. Nothing in this class sets either flag back to false.
	 */
	private boolean fromService = false;
	private boolean moved = false;

	/* Google Drive */
	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	/**
	 * Drive folder ids, filled in by the search or creation callbacks; when moved is true, the
	 * upload goes into favoritesFolderId instead of allRecordingsFolderId.
	 */
	private DriveId voiceXFolderId = null;
	private DriveId allRecordingsFolderId = null;
	private DriveId favoritesFolderId = null;
	/**
	 * Set on each call to uploadFileToDrive and read later by initFile, EditContentsAsyncTask and
	 * requestSyncCompleted.
	 */
	private File fileToUploadToDrive;
	protected static final int REQUEST_DRIVE_RESOLUTION = 1505;
	private GoogleApiClient googleApiClient;


	public FileUtil(Context context) {
		this.context = context;
	}

	/**
	 * Returns the path stored under PREF_DEF_STORAGE_LOC, or on first use builds one and stores
	 * it. For example, an app directory "/x" gives "/x/voicex/allrecordings". Returns null if
	 * there is neither an app external directory nor an external storage directory.
	 */
	public String getDefStorageLocation() {
		String dirPath = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String defStorageLoc = prefs.getString("PREF_DEF_STORAGE_LOC", null);
		if(defStorageLoc != null) {
			dirPath = defStorageLoc;
		} else {
			File applicationDir = context.getExternalFilesDir(null);
			// Falls back to the shared external storage root when the app-specific external
			// directory is unavailable.
			if ((applicationDir == null) && Environment.getExternalStorageDirectory() != null) {
				applicationDir = Environment.getExternalStorageDirectory();
			}
			if(applicationDir == null) {
				return dirPath;
			}

			dirPath = applicationDir.getPath() + VOICE_X_ALL_RECORDINGS_FOLDER;
			SharedPreferences.Editor spe = prefs.edit();
			spe.putString("PREF_DEF_STORAGE_LOC", dirPath);
			// Once stored, later calls return this path and skip the directory lookup.
			SharedPreferencesCompat.apply(spe);
		}
		return dirPath;
	}

	/**
	 * Works like getDefStorageLocation, but uses the key PREF_FAV_STORAGE_LOC and the suffix
	 * /voicex/favorites.
	 */
	public String getDefFavoritesLocation() {
		String dirPath = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String favStorageLoc = prefs.getString("PREF_FAV_STORAGE_LOC", null);
		if(favStorageLoc != null) {
			dirPath = favStorageLoc;
		} else {
			File applicationDir = context.getExternalFilesDir(null);
			if ((applicationDir == null) && Environment.getExternalStorageDirectory() != null) {
				applicationDir = Environment.getExternalStorageDirectory();
			}
			if(applicationDir == null) {
				return dirPath;
			}

			dirPath = applicationDir.getPath() + VOICE_X_FAVORITES_FOLDER;
			SharedPreferences.Editor spe = prefs.edit();
			spe.putString("PREF_FAV_STORAGE_LOC", dirPath);
			SharedPreferencesCompat.apply(spe);
		}
		return dirPath;
	}

	/**
	 * Waits for the Dropbox file system to sync and swallows any exception; returns at once if no
	 * file system has been created yet.
	 */
	public void checkSync() {
		if(dbxFs != null) {
			try {
				dbxFs.syncNowAndWait();
			} catch (Exception e) {
			}
		}
	}

	public void setParams(int index, int position) {
		this.index = index;
		this.position = position;
	}

	/**
	 * Auto-upload of a new recording. It needs premium, a selected provider, PREF_CLOUD_AUTO_SYNC
	 * on and option type CLOUD_OPTION_AUTO, and it targets allrecordings. fromService makes the
	 * later broadcast report status 1.
	 */
	public void uploadFromService(File file) {
		// cloud sync is only available with premium
		boolean premiumActive = MainAppData.getInstance().isPremium();
		if(premiumActive) {
			String folder = ALL_RECORDINGS_FOLDER;
			fromService = true;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String selectedSyncProvider = prefs.getString("PREF_SELECTED_SYNC_PROVIDER", null);
			if(selectedSyncProvider == null) {
				// no provider has been selected
			} else {
				boolean isAutoEnabled = prefs.getBoolean("PREF_CLOUD_AUTO_SYNC", false);
				int optionType = prefs.getInt("PREF_CLOUD_OPTION_TYPE", Consts.CLOUD_OPTION_AUTO);
				// The Dropbox provider name is compared with case, while the Drive comparison
				// below ignores case.
				if ((selectedSyncProvider.equals(SyncProvider.DROPBOX.toString()))
						&& isAutoEnabled
						&& optionType == Consts.CLOUD_OPTION_AUTO) {
					uploadFileToDropbox(file, folder);
				}
				if ((selectedSyncProvider.equalsIgnoreCase(SyncProvider.GOOGLE_DRIVE.toString()))
						&& isAutoEnabled
						&& optionType == Consts.CLOUD_OPTION_AUTO) {
					uploadFileToDrive(file);
				}
			}
		}
	}

	/**
	 * Uploads a file just moved to favorites, but only under CLOUD_OPTION_ONLY_FAVORITES. moved
	 * sends the Drive upload to the favorites folder and makes broadcasts report status 3.
	 */
	private void moveToFavorites(File file) {
		// cloud sync is only available with premium
		boolean premiumActive = MainAppData.getInstance().isPremium();
		if(premiumActive) {
			String folder = FAVORITES_FOLDER;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String selectedSyncProvider = prefs.getString("PREF_SELECTED_SYNC_PROVIDER", null);
			boolean isAutoEnabled = prefs.getBoolean("PREF_CLOUD_AUTO_SYNC", false);
			int optionType = prefs.getInt("PREF_CLOUD_OPTION_TYPE", Consts.CLOUD_OPTION_AUTO);

			if((selectedSyncProvider.equals(SyncProvider.DROPBOX.toString()))
					&& isAutoEnabled
					&& optionType == Consts.CLOUD_OPTION_ONLY_FAVORITES) {
				moved = true;
				uploadFileToDropbox(file, folder);
			}

			if((selectedSyncProvider.equalsIgnoreCase(SyncProvider.GOOGLE_DRIVE.toString()))
					&& isAutoEnabled
					&& optionType == Consts.CLOUD_OPTION_ONLY_FAVORITES) {
				moved = true;
				uploadFileToDrive(file);
			}
		}
	}

	/**
	 * Marks the file pending (status 1) first, then writes it to ROOT/<last folder
	 * segment>/<name>, creating the remote entry or opening the existing one. The end of the
	 * transfer is picked up by onFileChange.
	 */
	public void uploadFileToDropbox(File file, String folder) {
		try {
			updatePendingProps(file.getName());
			// For example, "/voicex/favorites" becomes "favorites", while "allrecordings" has no
			// slash, so lastIndexOf gives -1 and substring(0) keeps it whole.
			int lastIndex = folder.lastIndexOf("/");
			String s = folder.substring(lastIndex+1);

			DbxPath dbxPath = new DbxPath(DbxPath.ROOT, s + "/" + file.getName());
			if(dbxFs == null) {
				dbxAcctMgr = DbxAccountManager.getInstance(context, "YOUR_DROPBOX_APP_KEY",
						"YOUR_DROPBOX_APP_SECRET");
				if(dbxAcctMgr != null && dbxAcctMgr.getLinkedAccount() != null) {
					dbxFs = DbxFileSystem.forAccount(dbxAcctMgr.getLinkedAccount());
				}
			}

			DbxFile dbxFile = null;
			if (!dbxFs.exists(dbxPath)) {
				dbxFile = dbxFs.create(dbxPath);
			} else {
				dbxFile = dbxFs.open(dbxPath);
			}
			// The listener is added before the write so progress events reach onFileChange.
			dbxFile.addListener(this);
			dbxFile.writeFromExistingFile(file, false);
		} catch(Exception e) {
			Log.e(TAG, "ERROR", e);
		}
	}

	private void deleteDropboxFile(String filename, String absolutePath) {
		try {
			dropboxDelete(filename, absolutePath);
		} catch(Exception e) {
			Log.e(TAG, "deleteDropboxFile", e);
		}
	}


	/**
	 * Chooses the remote folder by finding /voicex/allrecordings or /voicex/favorites in the local
	 * path. Paths with neither are ignored, so no remote call is made for them. A DbxException
	 * from delete, such as a missing remote file, is logged at debug level only.
	 */
	private void dropboxDelete(String filename, String absolutePath) {
		try {
			String physicalPath = absolutePath;
			String folder;
			if (physicalPath.contains(VOICE_X_ALL_RECORDINGS_FOLDER)) {
				folder = ALL_RECORDINGS_FOLDER;
			} else if (physicalPath.contains(VOICE_X_FAVORITES_FOLDER)) {
				folder = FAVORITES_FOLDER;
			} else {
				return;
			}

			DbxPath dbxpath = new DbxPath(DbxPath.ROOT, folder + "/" + filename);
			if (dbxFs == null) {
				dbxAcctMgr = DbxAccountManager.getInstance(context,
						"YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
				if (dbxAcctMgr != null && dbxAcctMgr.getLinkedAccount() != null) {
					dbxFs = DbxFileSystem.forAccount(dbxAcctMgr.getLinkedAccount());
				}
			}

			try {
				dbxFs.delete(dbxpath);
			} catch (DbxException e) {
				Log.d(TAG, "not a problem :)");
			}
		} catch(Exception e) {
			Log.e(TAG, "ERROR", e);
		}
	}

	/**
	 * Repeats a local move remotely. For a synced file (props ending in "--2--"), the Dropbox copy
	 * is moved when the folders differ and Dropbox is the provider. For an unsynced file with
	 * pageindex 1, the destination is uploaded through moveToFavorites.
	 */
	public void moveDropboxFile(File source, File destination, int pageindex) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String selectedSyncProvider = prefs.getString("PREF_SELECTED_SYNC_PROVIDER", null);
		try {
			String fileprops = prefs.getString(source.getName(), null);
			// With no props entry, fileprops is null and this throws; the outer catch logs it.
			if(fileprops.endsWith("--2--")) {
				String folderSource;
				// Any path without /voicex/allrecordings is treated as favorites; here, unlike in
				// dropboxDelete, it is not skipped.
				if(source.getAbsolutePath().contains(VOICE_X_ALL_RECORDINGS_FOLDER)) {
					folderSource = ALL_RECORDINGS_FOLDER;
				} else {
					folderSource = FAVORITES_FOLDER;
				}

				String folderDestination;
				if(destination.getAbsolutePath().contains(VOICE_X_ALL_RECORDINGS_FOLDER)) {
					folderDestination = ALL_RECORDINGS_FOLDER;
				} else {
					folderDestination = FAVORITES_FOLDER;
				}
				if(!(folderSource.contentEquals(folderDestination))) {
					if(SyncProvider.DROPBOX.toString().equalsIgnoreCase(selectedSyncProvider)) {
						DbxPath dbxPathSource = new DbxPath(DbxPath.ROOT, folderSource + "/" + source.getName());
						DbxPath dbxPathDestination = new DbxPath(DbxPath.ROOT, folderDestination + "/" + destination.getName());
						if(dbxFs == null) {
							dbxAcctMgr = DbxAccountManager.getInstance(context,
									"YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
							if(dbxAcctMgr != null && dbxAcctMgr.getLinkedAccount() != null) {
								dbxFs = DbxFileSystem.forAccount(dbxAcctMgr.getLinkedAccount());
							}
						}
						// move the remote file
						try {
							dbxFs.move(dbxPathSource, dbxPathDestination);
						} catch (DbxException e) {
							// no big deal, nothing to move
							Log.d(TAG, "not a problem :)");
						}
					}
				}
			} else if(pageindex == 1) {
				moveToFavorites(destination);
			}

		} catch(Exception e) {
			Log.e(TAG, "ERROR", e);
		}
	}



	/**
	 * Props are read before their entry is removed, because they decide whether the Dropbox copy
	 * is deleted (status 2 only). Both the props entry and the "note_" entry are cleared along
	 * with the local file.
	 */
	public void deleteFile(File fd) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String filename = fd.getName();
			String fileProps = getFileProps(filename);
			String fileAbsolutePath = fd.getAbsolutePath();
			SharedPreferences.Editor spe = prefs.edit();
			spe.remove(fd.getName());
			spe.remove("note_" + fd.getName());
			SharedPreferencesCompat.apply(spe);
			fd.delete();
			if(fileProps.endsWith("--2--") ) {
				deleteDropboxFile(filename, fileAbsolutePath);
			}
		} catch(Exception e) {
			Log.d(TAG, "deleteFile" + e.toString());
		}
	}

	/**
	 * Creates the favorites directory if it is missing. It shows a toast when creation throws or
	 * when an existing directory cannot be written.
	 */
	public void makeFavoritesFolder() {
		File dir = new File(getDefFavoritesLocation());
		if(dir.exists() == false) {
			try{
				dir.mkdirs();
				File nomedia = new File(getDefFavoritesLocation() + "/.nomedia");
			}
			catch(Exception e) {
				Log.e(TAG, "RecordService::makeOutputFile unable to create directory " + dir + ": " + e);
				Toast t = Toast.makeText(context, "voicex was unable to create the directory " + dir + " to store recordings: " + e,  Toast.LENGTH_LONG);
				t.show();
			}
		}
		else if(dir.canWrite() == false) {
			Log.e(TAG,  "RecordService::makeOutputFile does not have write permission for directory: " + dir);
			Toast t = Toast.makeText(context, "voicex does not have write permission for the directory directory " + dir + " to store recordings",  Toast.LENGTH_LONG);
			t.show();
		}
	}

	/**
	 * Names the file voice_x--<n>.mp3 in the recordings directory and saves props
	 * "date--duration--0--". For example, n=7, date "123" and duration 45 give voice_x--7.mp3 with
	 * "123--45--0--". It returns null when the directory is unusable or the storage is not
	 * mounted.
	 */
	private RecFileData makeFinalFileName(int fileNumber, String date, int duration) {
		RecFileData data = null;

		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			// The favorites directory is made here as a side effect, so both folders exist before
			// the first recording is stored.
			makeFavoritesFolder();
			File dir = new File(getDefStorageLocation());
			if(dir.exists() == false) {
				// The catch only handles exceptions thrown while creating the directory.
				try{
					dir.mkdirs();
				}
				catch(Exception e) {
					Crashlytics.log("media not mounted 1");
					Exception ex = new RuntimeException("MediaNotMountedException1");
					Crashlytics.logException(ex);

					Log.e(TAG, "RecordService::makeOutputFile unable to create directory "
							+ dir + ": " + e);
					Toast t = Toast.makeText(context, "voicex was unable to create the directory " + dir + " to store recordings: " + e,  Toast.LENGTH_LONG);
					t.show();
					return null;
				}
			}
			else if(dir.canWrite() == false) {
				Crashlytics.log("media not mounted 2");
				Exception ex = new RuntimeException("MediaNotMountedException2");
				Crashlytics.logException(ex);
				Log.e(TAG,  "RecordService::makeOutputFile does not have write permission for directory: " + dir);
				Toast t = Toast.makeText(context, "voicex does not have write permission for the directory directory " + dir + " to store recordings",  Toast.LENGTH_LONG);
				t.show();
				return null;
			}
			data = new RecFileData();
			try {
				String filePrefix = "voice_x--";


				String fileCounter = filePrefix + fileNumber;
				String filenamePostfix = ".mp3";
				String fileName = fileCounter + filenamePostfix;
				String value = date + "--" + duration + "--0--";
				data.file = new File(dir, fileName);
				data.duration = duration + "";
				data.format = filenamePostfix;
				data.filename = data.file.getName();
				data.timestamp = date;
				// 0 matches the status field written into props just below.
				data.syncStatus = 0;

				saveProps(fileName, value);
			} catch(Exception e) {
				Log.e(TAG, "makeFinalFileName", e);
			}

		} else {
			Toast t = Toast.makeText(context, R.string.storage_problem,  Toast.LENGTH_LONG);
			t.show();
		}
		return data;
	}

	/**
	 * Increments the stored counter PREF_FILE_NUMBER (the first file gets 1), uses the current
	 * time in milliseconds as the timestamp and renames the temporary file. Returns null on
	 * failure.
	 */
	public RecFileData checkRecorderFile(String filePath, int duration) {
		RecFileData data = null;
		temporaryFile = new File(filePath);
		if (temporaryFile != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int fileNumber = prefs.getInt("PREF_FILE_NUMBER", 0);
			fileNumber++;
			SharedPreferences.Editor spe = prefs.edit();
			spe.putInt("PREF_FILE_NUMBER", fileNumber);
			SharedPreferencesCompat.apply(spe);
			long timeStamp = System.currentTimeMillis();
			try {
				data = renameFile(fileNumber, String.valueOf(timeStamp), duration);
			} catch(Exception e) {
				Log.e(TAG, "ERROR", e);
			}
		}
		return data;
	}

	/**
	 * Builds the final name, then renames the temporary file to it. If makeFinalFileName returns
	 * null, the dereference throws, is caught, and null is returned. On success it sets
	 * VoiceRecorder.newRecordings and broadcasts status 1.
	 */
	private RecFileData renameFile(int fileNumber, String date, int duration) {
		RecFileData data = null;
		try {
			data = makeFinalFileName(fileNumber, date, duration);
			boolean res = temporaryFile.renameTo(data.file);
			// The length is read after the rename, so it is the final file's size, or 0 if that
			// file does not exist; the int cast truncates sizes above Integer.MAX_VALUE.
			data.size = (int)data.file.length();
			Log.w(TAG, "Renaming to Output File:" + data.file + "result:" + String.valueOf(res));
			VoiceRecorder.newRecordings = true;
			fromService = true;
			sendBroadcast();

		} catch(Exception e) {
			Log.e(TAG, "", e);
			data = null;
		}
		return data;
	}

	/**
	 * Sets status 0 to 1. For example, "123--45--0--" splits into ["123","45","0"] and is saved as
	 * "123--45--1--". A status of 2 is written back unchanged. The props entry must exist, or
	 * split throws.
	 */
	public void updatePendingProps(String filename) {
		String fileProps = getFileProps(filename);
		String [] filePropsArray = fileProps.split("--");
		if(!filePropsArray[2].equalsIgnoreCase("1")) {
			String newFileProps = filePropsArray[0] + "--" + filePropsArray[1] + "--" + filePropsArray[2].replace("0", "1") + "--";
			saveProps(filename, newFileProps);
		}
	}

	/**
	 * Always rewrites the entry; a status of 1 becomes 2, and a status of 0 stays 0.
	 */
	public void updateSyncedProps(String filename) {
		String fileProps = getFileProps(filename);
		String [] filePropsArray = fileProps.split("--");
		String newFileProps = filePropsArray[0] + "--" + filePropsArray[1] + "--" + filePropsArray[2].replace("1", "2") + "--";
		saveProps(filename, newFileProps);
	}

	private void sendBroadcast() {
		Intent i = new Intent(Consts.SYNC_INTENT_NAME);
		if(fromService) {
			i.putExtra("sync_status", 1);
		} else if(moved) {
			i.putExtra("sync_status", 3);
		} else {
			i.putExtra("sync_status", 2);
		}
		i.putExtra("position", position);
		i.putExtra("index", index);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(i);
	}


	/**
	 * Dropbox calls this on sync progress. Partial transfers are ignored. Once bytesTransferred
	 * equals bytesTotal, the file is marked synced, the listener is removed before the file is
	 * closed, and a broadcast is sent.
	 */
	@Override
	public void onFileChange(DbxFile dbxFile) {
		try {
			Log.w(TAG, "Dbx onFileChange");
			DbxFileStatus status = dbxFile.getSyncStatus();
			if( status.bytesTotal == status.bytesTransferred) {
				updateSyncedProps(dbxFile.getPath().getName());
				dbxFile.removeListener(this);
				dbxFile.close();
				sendBroadcast();
			}

		} catch(Exception e) {
			Log.e(TAG, "ERROR", e);
		}
	}

	/**
	 * Keeps the path up to the last '/' and appends ename. For example,
	 * ".../voicex/allrecordings/a.mp3" with "b.mp3" gives ".../voicex/allrecordings/b.mp3".
	 * Returns the new File if the rename worked, otherwise the original. The Dropbox rename is
	 * tried either way.
	 */
	public File renameFile(File f, String ename) {
		String oldFileName = f.getName();
		String absolutePath = f.getAbsolutePath();
		String newFilePath = f.getPath().substring(0, f.getPath().lastIndexOf("/") + 1)
				+ ename;
		File newFile = new File(newFilePath);
		boolean res = f.renameTo(newFile);
		File file;
		if(res) {
			file = newFile;
		} else {
			file = f;
		}

		dropboxRename(oldFileName, ename, absolutePath);
		return file;
	}

	/**
	 * Maps the path to a remote folder as dropboxDelete does; a DbxException from move, such as a
	 * missing remote file, is logged at debug level only.
	 */
	private void dropboxRename(String oldName, String newName, String absolutePath) {
		try {
			String physicalPath = absolutePath;
			String folder;
			if (physicalPath.contains(VOICE_X_ALL_RECORDINGS_FOLDER)) {
				folder = ALL_RECORDINGS_FOLDER;
			} else if (physicalPath.contains(VOICE_X_FAVORITES_FOLDER)) {
				folder = FAVORITES_FOLDER;
			} else {
				return;
			}

			DbxPath oldDbxPath = new DbxPath(DbxPath.ROOT, folder + "/" + oldName);
			DbxPath newDbxPath = new DbxPath(DbxPath.ROOT, folder + "/" + newName);

			if (dbxFs == null) {
				dbxAcctMgr = DbxAccountManager.getInstance(context,
						"YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
				if (dbxAcctMgr != null && dbxAcctMgr.getLinkedAccount() != null) {
					dbxFs = DbxFileSystem.forAccount(dbxAcctMgr.getLinkedAccount());
				}
			}

			// move the remote file
			try {
				dbxFs.move(oldDbxPath, newDbxPath);
			} catch (DbxException e) {
				Log.d(TAG, "everything ok, just no file to rename");
			}
		} catch(Exception e) {
			Log.e(TAG, "ERROR", e);
		}
	}

	/**
	 * Returns null when no entry exists for the name.
	 */
	public String getFileProps(String filename) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String fileProps = prefs.getString(filename, null);
		return fileProps;
	}

	public void saveProps(String filename, String props) {
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(filename, props);
		SharedPreferencesCompat.apply(editor);
	}


	/**
	 * The non-short-circuit | runs every contains check, but the result is the same as with ||. It
	 * rejects path separators, the listed symbols and typographic quotes; a null name throws.
	 */
	public boolean isFileNameValid(String filename) {
		if(
				filename.contains("#") |
						filename.contains("<") |
						filename.contains("$") |
						filename.contains("+") |
						filename.contains("%") |
						filename.contains(">") |
						filename.contains("!") |
						filename.contains("`") |
						filename.contains("&") |
						filename.contains("*") |
						filename.contains("‘") |
						filename.contains("|") |
						filename.contains("{") |
						filename.contains("?") |
						filename.contains("“") |
						filename.contains("\"") |
						filename.contains("=") |
						filename.contains("}") |
						filename.contains("/") |
						filename.contains(":") |
						filename.contains("\\") |
						filename.contains("@")
				) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds the client once, with file-scoped Drive access, and connects on each call;
	 * onConnected continues the upload. A failed connection is only logged, so the chain stops
	 * there.
	 */
	private void uploadFileToDrive(File file) {
		fileToUploadToDrive = file;
		if(googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(VoiceRecorderApp.getInstance())
					.addApi(Drive.API)
					.addScope(Drive.SCOPE_FILE)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
		googleApiClient.connect();
	}

	/**
	 * Requests new empty contents; initFile takes over when they arrive.
	 */
	private void uploadToDrive() {
		Drive.DriveApi.newDriveContents(googleApiClient)
				.setResultCallback(initFile);
	}


	@Override
	public void onConnected(Bundle bundle) {
		findVoiceXFolder();
	}

	/**
	 * Decodes each stored folder id that exists into its field and returns true only if all three
	 * fields are then non-null.
	 */
	private boolean checkFoldersInPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String voiceXFolderString = prefs.getString("PREF_VOICE_X_FOLDER_DRIVE_ID", null);
		if(voiceXFolderString != null) {
			voiceXFolderId = DriveId.decodeFromString(voiceXFolderString);
		}
		String allRecordingsFolderString = prefs.getString("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", null);
		if(allRecordingsFolderString != null) {
			allRecordingsFolderId = DriveId.decodeFromString(allRecordingsFolderString);
		}
		String favoritesFolderString = prefs.getString("PREF_FAVORITES_FOLDER_DRIVE_ID", null);
		if(favoritesFolderString != null) {
			favoritesFolderId = DriveId.decodeFromString(favoritesFolderString);
		}
		if(voiceXFolderId != null && allRecordingsFolderId != null && favoritesFolderId != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Searches the root for a child folder titled voicex with the folder MIME type;
	 * findVoiceXFolderDone handles the result.
	 */
	private void findVoiceXFolder(){
		Log.d(TAG, "Staring findVoiceXFolder");
		DriveFolder rootFolder = Drive.DriveApi.getRootFolder(googleApiClient);
		// Query a collection of metadata
		Query query = new Query.Builder()
				.addFilter(Filters.eq(SearchableField.TITLE, VOICE_X_FOLDER))
				.addFilter(Filters.eq(SearchableField.MIME_TYPE, FOLDER_MIME_TYPE))
				.build();

		rootFolder.queryChildren(googleApiClient, query)
				.setResultCallback(findVoiceXFolderDone);
	}

	/**
	 * Needs voiceXFolderId to be set first, which the find or create callbacks do.
	 */
	private void findAllRecordingsFolder(){
		Log.d(TAG, "trying to find allrecordings folder");
		DriveFolder voiceXFolder = Drive.DriveApi.getFolder(googleApiClient, voiceXFolderId);

		// Query a collection of metadata
		Query query = new Query.Builder()
				.addFilter(Filters.eq(SearchableField.TITLE, ALL_RECORDINGS_FOLDER))
				.addFilter(Filters.eq(SearchableField.MIME_TYPE, FOLDER_MIME_TYPE))
				.build();

		voiceXFolder.queryChildren(googleApiClient, query)
				.setResultCallback(findAllRecordingsFolderDone);
	}

	private void findFavoritesFolder(){
		DriveFolder voiceXFolder = Drive.DriveApi.getFolder(googleApiClient, voiceXFolderId);
		// Query a collection of metadata
		Query query = new Query.Builder()
				.addFilter(Filters.eq(SearchableField.TITLE, FAVORITES_FOLDER))
				.addFilter(Filters.eq(SearchableField.MIME_TYPE, FOLDER_MIME_TYPE))
				.build();

		voiceXFolder.queryChildren(googleApiClient, query)
				.setResultCallback(findFavoritesFolderDone);
	}

	private void saveFolderDriveId(String preferenceKey, DriveId driveId) {
		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(preferenceKey, driveId.encodeToString());
		SharedPreferencesCompat.apply(spe);
	}

	/**
	 * Creates voicex in the root; voiceXFolderCreated then creates allrecordings.
	 */
	private void createFolders() {
		Log.d(TAG, "createFolders()");
		MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
				.setTitle(VOICE_X_FOLDER)
				.build();
		Drive.DriveApi.getRootFolder(googleApiClient)
				.createFolder(googleApiClient, changeSet)
				.setResultCallback(voiceXFolderCreated);
	}

	private void createAllRecordingsFolder() {
		MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
				.setTitle(ALL_RECORDINGS_FOLDER)
				.build();
		Drive.DriveApi.getFolder(googleApiClient, voiceXFolderId)
				.createFolder(googleApiClient, changeSet)
				.setResultCallback(allRecordingsFolderCreated);
	}

	private void createFavoritesFolder() {
		MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
				.setTitle(FAVORITES_FOLDER)
				.build();
		Drive.DriveApi.getFolder(googleApiClient, voiceXFolderId)
				.createFolder(googleApiClient, changeSet)
				.setResultCallback(favoritesFolderCreated);
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.d(TAG, "GoogleApiClient connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "GoogleApiClient connection failed: " + result.toString());
	}

	/**
	 * Creates the Drive file, with the local name and type audio/mp3, in favorites when moved is
	 * set and in allrecordings otherwise, using the empty contents just obtained; emptyFileCreated
	 * continues.
	 */
	final private ResultCallback<DriveApi.DriveContentsResult> initFile = new ResultCallback<DriveApi.DriveContentsResult>() {
		@Override
		public void onResult(DriveApi.DriveContentsResult result) {
			if (!result.getStatus().isSuccess()) {
				Log.e(TAG, "Error while trying to create new file contents");
				return;
			}
			MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
					.setTitle(fileToUploadToDrive.getName())
					.setMimeType("audio/mp3")
					.setStarred(false).build();
			if(moved) {
				Drive.DriveApi.getFolder(googleApiClient, favoritesFolderId)
						.createFile(googleApiClient, changeSet, result.getDriveContents())
						.setResultCallback(emptyFileCreated);
			} else {
				Drive.DriveApi.getFolder(googleApiClient, allRecordingsFolderId)
						.createFile(googleApiClient, changeSet, result.getDriveContents())
						.setResultCallback(emptyFileCreated);
			}
		}
	};

	/**
	 * Passes the new file to an AsyncTask because doInBackground uses the blocking await, which
	 * has to run off the main thread.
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
	 * Copies the local file into the new Drive file in the background. onPostExecute then asks
	 * Drive to sync, and requestSyncCompleted finishes the upload.
	 */
	public class EditContentsAsyncTask extends AsyncTask<DriveFile, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Log.e(TAG, "Error while editing contents");
				return;
			}
			Log.d(TAG, "Successfully edited contents");
			Drive.DriveApi.requestSync(googleApiClient)
					.setResultCallback(requestSyncCompleted);
			Log.d(TAG, "Finished with edit sequence");
		}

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
				// The whole file is buffered in memory in 1024-byte reads and written in one call,
				// so memory use grows with the recording's size.
				FileInputStream fileInputStream = new FileInputStream(fileToUploadToDrive);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int readNum; (readNum = fileInputStream.read(buf)) != -1;) {
					bos.write(buf, 0, readNum);
				}
				fileInputStream.close();
				outputStream.write(bos.toByteArray());
				// The commit is issued without waiting for its result, so true means only that the
				// bytes were handed over.
				driveContents.commit(googleApiClient, null);
				return true;
			} catch (IOException e) {
				Log.e(TAG, "IOException while appending to the output stream", e);
			}
			return false;
		}
	}

	/**
	 * On a successful sync it sets status 0 to 2 ("123--45--0--" becomes "123--45--2--"),
	 * broadcasts 3 or 2 depending on moved, and disconnects the client. Unlike sendBroadcast, it
	 * never sends status 1.
	 */
	ResultCallback<com.google.android.gms.common.api.Status> requestSyncCompleted =
	new ResultCallback<com.google.android.gms.common.api.Status>() {
		@Override
		public void onResult(com.google.android.gms.common.api.Status result) {
			if (!result.getStatus().isSuccess()) {
				Log.d(TAG, "Error while searching for voicex folder");
				return;
			} else {
				String fileProps = getFileProps(fileToUploadToDrive.getName());
				Log.d(TAG, "FILE PROPS FOR " + fileToUploadToDrive.getName() + " " + fileProps);
				String [] values = fileProps.split("--");
				String newFileProps = values[0] + "--" + values[1] + "--"
						+ values[2].replace("0", "2") + "--";
				saveProps(fileToUploadToDrive.getName(), newFileProps);
				Intent i = new Intent(Consts.SYNC_INTENT_NAME);
				if(moved) {
					i.putExtra("sync_status", 3);
				} else {
					i.putExtra("sync_status", 2);
				}

				// Unset values (both -1) are sent as 1.
				if(position == -1 && index == -1) {
					i.putExtra("position", 1);
					i.putExtra("index", 1);
				} else {
					i.putExtra("position", position);
					i.putExtra("index", index);
				}
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
				lbm.sendBroadcast(i);
				if(googleApiClient != null) {
					googleApiClient.disconnect();
				}
				Log.d(TAG, "Sync finished");
			}
		}
	};

	/**
	 * Takes the first match that is not trashed, then searches for allrecordings, or builds the
	 * whole folder tree if none is found. The field is not cleared before the search, so an id
	 * kept from an earlier upload on this instance also counts as found.
	 */
	ResultCallback<DriveApi.MetadataBufferResult> findVoiceXFolderDone =
	new ResultCallback<DriveApi.MetadataBufferResult>() {
		@Override
		public void onResult(DriveApi.MetadataBufferResult result) {
			if (!result.getStatus().isSuccess()) {
				Log.d(TAG, "Error while searching for voicex folder");
				return;
			} else {
				// take the first match that is not in the trash
				if(result.getMetadataBuffer().getCount() > 0) {
					for(Metadata m : result.getMetadataBuffer()) {
						Log.d(TAG, "how much?");
						if(m.isTrashed()) {
							continue;
						} else {
							voiceXFolderId = m.getDriveId();
							break;
						}
					}
				}
				// Releases the metadata buffer before the next request is started.
				result.getMetadataBuffer().close();
				if(voiceXFolderId != null) {
					Log.d(TAG, "Found voicex folder");
					// voicex folder already exists
					saveFolderDriveId("PREF_VOICE_X_FOLDER_DRIVE_ID", voiceXFolderId);
					findAllRecordingsFolder();
				} else {
					Log.d(TAG, "No voicex folder");
					// voicex folder doesn't exist - it needs to be created
					createFolders();
				}
			}
		}
	};

	/**
	 * Also checks the title, ignoring case. On a failed search it only logs, which ends the chain.
	 */
	ResultCallback<DriveApi.MetadataBufferResult> findAllRecordingsFolderDone =
	new ResultCallback<DriveApi.MetadataBufferResult>() {
		@Override
		public void onResult(DriveApi.MetadataBufferResult result) {
			if (!result.getStatus().isSuccess()) {
				Log.d(TAG, "Error while searching for allrecordings folder");
			} else {
				// take the first matching folder that is not in the trash
				if(result.getMetadataBuffer().getCount() > 0) {
					for(Metadata m : result.getMetadataBuffer()) {
						if(m.isTrashed()) {
							continue;
						} else if(m.getTitle().equalsIgnoreCase(ALL_RECORDINGS_FOLDER)) {
							allRecordingsFolderId = m.getDriveId();
							break;
						}
					}
				}
				result.getMetadataBuffer().close();
				if(allRecordingsFolderId != null) {
					Log.d(TAG, "found allrecordings");
					saveFolderDriveId("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", allRecordingsFolderId);
					findFavoritesFolder();
				} else {
					// allrecordings folder doesn't exist - it needs to be created
					createAllRecordingsFolder();
				}
			}
		}
	};

	/**
	 * Same selection as for allrecordings. Once favorites is known, the actual upload starts.
	 */
	ResultCallback<DriveApi.MetadataBufferResult> findFavoritesFolderDone =
	new ResultCallback<DriveApi.MetadataBufferResult>() {
		@Override
		public void onResult(DriveApi.MetadataBufferResult result) {
			if (!result.getStatus().isSuccess()) {
				Log.d(TAG, "Error while searching for favorites folder");
			} else {
				// take the first matching folder that is not in the trash
				if(result.getMetadataBuffer().getCount() > 0) {
					for(Metadata m : result.getMetadataBuffer()) {
						if(m.isTrashed()) {
							continue;
						} else if(m.getTitle().equalsIgnoreCase(FAVORITES_FOLDER)) {
							favoritesFolderId = m.getDriveId();
							break;
						}
					}
				}
				result.getMetadataBuffer().close();
				if(favoritesFolderId != null) {
					Log.d(TAG, "found favorites");
					saveFolderDriveId("PREF_FAVORITES_FOLDER_DRIVE_ID", favoritesFolderId);
					uploadToDrive();
				} else {
					// favorites folder doesn't exist - it needs to be created
					createFavoritesFolder();
				}
			}
		}
	};

	/**
	 * After voicex is created, allrecordings is created rather than searched for, since a new
	 * voicex folder has no children.
	 */
	ResultCallback<DriveFolder.DriveFolderResult> voiceXFolderCreated =
	new ResultCallback<DriveFolder.DriveFolderResult>() {
		@Override
		public void onResult(DriveFolder.DriveFolderResult result) {
			if (!result.getStatus().isSuccess()) {
				Log.e(TAG, "Couldn't create voicex folder");
			} else {
				// voicex folder created
				Log.d(TAG, "created voicex");
				saveFolderDriveId("PREF_VOICE_X_FOLDER_DRIVE_ID", result.getDriveFolder().getDriveId());
				voiceXFolderId = result.getDriveFolder().getDriveId();
				createAllRecordingsFolder();
			}
		}
	};

	/**
	 * favorites is then searched for rather than created, so findFavoritesFolderDone decides
	 * whether to create it.
	 */
	ResultCallback<DriveFolder.DriveFolderResult> allRecordingsFolderCreated =
	new ResultCallback<DriveFolder.DriveFolderResult>() {
		@Override
		public void onResult(DriveFolder.DriveFolderResult result) {
			if (!result.getStatus().isSuccess()) {
				Log.e(TAG, "Couldn't create all recordings folder");
			} else {
				// all recordings folder created
				// save all recordings folder drive id
				Log.d(TAG, "Created allrecordings");
				saveFolderDriveId("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", result.getDriveFolder().getDriveId());
				allRecordingsFolderId = result.getDriveFolder().getDriveId();
				findFavoritesFolder();
			}
		}
	};

	/**
	 * The last folder step: once its id is stored, the file upload starts.
	 */
	ResultCallback<DriveFolder.DriveFolderResult> favoritesFolderCreated =
	new ResultCallback<DriveFolder.DriveFolderResult>() {
		@Override
		public void onResult(DriveFolder.DriveFolderResult result) {
			if (!result.getStatus().isSuccess()) {
				Log.e(TAG, "Couldn't create favorites folder");
			} else {
				// favorites folder created
				// save favorites folder drive id
				Log.d(TAG, "Created favorites");
				saveFolderDriveId("PREF_FAVORITES_FOLDER_DRIVE_ID", result.getDriveFolder().getDriveId());
				favoritesFolderId = result.getDriveFolder().getDriveId();
				uploadToDrive();
			}
		}
	};
}
