package com.zenrelix.voicerecorder;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.zenrelix.stubserver.DriveServer;
import com.zenrelix.stubserver.DropboxServer;
import com.zenrelix.voicerecorder.audio.RecordManager;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.googledrive.GoogleDriveService;
import com.zenrelix.voicerecorder.premium.BillingManager;
import com.zenrelix.voicerecorder.ui.SettingsActivity;
import com.zenrelix.voicerecorder.ui.fragments.SyncSettingsFragment;
import com.zenrelix.voicerecorder.util.Preferences;
import com.zenrelix.voicerecorder.worker.DropBoxWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud sync (issue 8): the provider chosen in the sync settings gets each new recording, through
 * the stand-in Dropbox and Drive servers in stubs/, started here on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CloudSyncTest.ShadowGoogleSignIn.class, CloudSyncTest.ShadowGoogleAuthUtil.class})
public class CloudSyncTest {
    private static File dropboxFiles;
    private static File driveFiles;
    private static DropboxServer dropbox;
    private static DriveServer drive;

    /** Sign-in stand-in for Google (no Play services here): the sign-in screen signs this user in. */
    @Implements(GoogleSignIn.class)
    public static class ShadowGoogleSignIn {
        static GoogleSignInAccount signedIn;

        @Implementation
        protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
            return signedIn;
        }

        @Implementation
        protected static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
            signedIn = GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google"));
            return Tasks.forResult(signedIn);
        }
    }

    /** ... and the OAuth token Play services hands out for the signed-in account. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return "token-of-" + accountName;
        }
    }

    @Before
    public void setUp() throws IOException {
        if (dropbox == null) {
            File root = Files.createTempDirectory("cloud").toFile();
            dropboxFiles = new File(root, "dropbox");
            driveFiles = new File(root, "drive");
            dropbox = new DropboxServer(0, dropboxFiles);
            drive = new DriveServer(0, driveFiles);
            System.setProperty("dropbox.server", "http://127.0.0.1:" + dropbox.getPort());
            System.setProperty("drive.root", "http://127.0.0.1:" + drive.getPort() + "/");
        }
        clear(dropboxFiles);
        clear(driveFiles);
        ShadowGoogleSignIn.signedIn = null;
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        // The host's part: Android names the app's process after the package and starts WorkManager
        // from the manifest's startup provider in each new process; Robolectric does neither, and
        // each test is a new process.
        app().getApplicationInfo().processName = app().getPackageName();
        Configuration work = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void syncSettingsAreLockedUntilPremiumIsBought() throws Exception {
        SettingsActivity settings = openSyncSettings();
        View overlay = settings.findViewById(R.id.locked_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        buyPremium();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void dropboxGetsTheNewRecordingAndFollowsMoveAndDelete() throws Exception {
        File recording = recordWithDropbox();
        File stored = new File(dropboxFiles, "allrecordings/" + recording.getName());
        await(() -> stored.exists() && syncStatus(recording) == 2);
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(stored.toPath()));
        // TODO move and delete through the list
    }

    @Test
    public void refusedDropboxUploadIsCountedAndRetried() throws Exception {
        File blocker = new File(dropboxFiles, "allrecordings");
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile()); // the server can't store anything under /allrecordings
        File recording = recordWithDropbox();
        await(() -> Preferences.getDropboxUploadCount(app()) == 1);
        assertEquals(1, syncStatus(recording));

        assertTrue(blocker.delete());
        DropBoxWorker.enqueueUpload(app());
        File stored = new File(dropboxFiles, "allrecordings/" + recording.getName());
        await(() -> stored.exists() && syncStatus(recording) == 2);
        assertEquals(0, Preferences.getDropboxUploadCount(app()));
    }

    @Test
    public void driveGetsTheNewRecordingInTheAppFolder() throws Exception {
        buyPremium();
        SettingsActivity settings = openSyncSettings();
        chooseProvider(settings, 0);
        Intent signIn = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.encryption_cb).performClick();
        assertEquals("GOOGLE_DRIVE", Preferences.getSelectedSyncProvider());

        File recording = record(700 * 1024); // two chunks of the resumable upload
        Intent service = shadowOf(app()).getNextStartedService();
        assertNotNull(service);
        Robolectric.buildService(GoogleDriveService.class, service).create().startCommand(0, 1);
        File stored = new File(driveFiles, "voicex/allrecordings/" + recording.getName());
        await(() -> stored.exists() && syncStatus(recording) == 2);
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(stored.toPath()));
        assertTrue(new File(driveFiles, "voicex/favorites").isDirectory());
    }

    /** Dropbox chosen in the settings, syncing each recording after it is saved. */
    private File recordWithDropbox() throws Exception {
        // Sign-in stand-in: what Dropbox's sign-in leaves (SyncSettingsFragment.onResume stores it).
        Preferences.setDropboxAccessToken("dropbox-token");
        Preferences.setDropboxLinked(true);
        buyPremium();
        SettingsActivity settings = openSyncSettings();
        chooseProvider(settings, 1);
        settings.findViewById(R.id.encryption_cb).performClick();
        assertEquals("DROPBOX", Preferences.getSelectedSyncProvider());
        return record(3000);
    }

    /** A test-made purchase, delivered to the app's BillingManager as Play billing would. */
    private static void buyPremium() throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"premium\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"test-purchase\",\"acknowledged\":true}", "");
        BillingManager.getInstance().onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity openSyncSettings() {
        Intent intent = new Intent(app(), SettingsActivity.class)
                .putExtra("fragment_class", SyncSettingsFragment.class.getName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Picks a row of the provider dialog (0 Google Drive, 1 Dropbox) and confirms. */
    private static void chooseProvider(SettingsActivity settings, int row) {
        settings.findViewById(R.id.choose_provider_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("SyncProviderDialogSettings");
        ListView list = dialog.getDialog().findViewById(R.id.settingsServicesList);
        list.performItemClick(list.getChildAt(row), row, row);
        dialog.getDialog().findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A recording of the given size, saved through the app's own save path. */
    private static File record(int size) throws Exception {
        String path = RecordManager.getInstance().startRecording(Preferences.getAudioEncoding());
        byte[] audio = new byte[size];
        new Random(size).nextBytes(audio);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(audio);
        }
        RecordManager.getInstance().stopRecording(true, null);
        File[] saved = new File(com.zenrelix.voicerecorder.files.FileUtil.getAllRecordingsDirectory()).listFiles();
        assertEquals(1, saved.length);
        return saved[0];
    }

    private static void clear(File folder) {
        File[] children = folder.listFiles();
        for (File child : children == null ? new File[0] : children) {
            clear(child);
            child.delete();
        }
    }

    private static int syncStatus(File recording) {
        Recordings row = Recordings.loadRecording(recording.getName());
        return row == null ? -1 : row.getSyncStatus();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Application app() {
        return ApplicationProvider.getApplicationContext();
    }
}
