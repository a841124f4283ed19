/*
 * Each test starts two loopback HTTP servers on free ports, points the app at them through system
 * properties, and drives the app with Robolectric: it picks a provider in the sync settings,
 * records through RecordManager, then checks the bytes the servers wrote and the recording's sync
 * status in the database. Shadows replace Google sign-in and token lookup, so the Drive path runs
 * without Play services. Dropbox uploads run as WorkManager work tagged with the DropBoxWorker
 * class name. await polls a condition while draining the main looper, and awaitUploads waits until
 * every tagged work has finished. tearDown destroys any settings screens still open and waits for
 * the uploads before it stops the servers.
 */
package com.zenrelix.voicerecorder;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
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
import com.zenrelix.voicerecorder.audio.RecFileData;
import com.zenrelix.voicerecorder.audio.RecordManager;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.googledrive.GoogleDriveService;
import com.zenrelix.voicerecorder.premium.BillingManager;
import com.zenrelix.voicerecorder.ui.SettingsActivity;
import com.zenrelix.voicerecorder.ui.adapters.TabOptionsFragmentAdapter;
import com.zenrelix.voicerecorder.ui.fragments.RecListFragment;
import com.zenrelix.voicerecorder.ui.fragments.SyncSettingsFragment;
import com.zenrelix.voicerecorder.util.Preferences;
import com.zenrelix.voicerecorder.worker.DropBoxWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud sync: the provider chosen in the sync settings gets each new recording, through
 * the stand-in Dropbox and Drive servers in stubs/, started here on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CloudSyncTest.ShadowGoogleSignIn.class, CloudSyncTest.ShadowGoogleAuthUtil.class})
public class CloudSyncTest {
    // Folders under the per-test temp root where the Dropbox and Drive servers keep what they
    // receive; tests compare their contents with the local recordings.
    private File dropboxFiles;
    private File driveFiles;
    private DropboxServer dropbox;
    private DriveServer drive;
    // Every settings controller opened by openSyncSettings, so tearDown can destroy the ones that
    // are still alive.
    private final List<ActivityController<SettingsActivity>> settingsOpened = new ArrayList<>();

    /** Sign-in stand-in for Google (no Play services here): the sign-in screen signs this user in. */
    @Implements(GoogleSignIn.class)
    public static class ShadowGoogleSignIn {
        /**
         * Static because the shadowed methods are static; setUp resets it to null so each test
         * starts signed out, and only getSignedInAccountFromIntent sets it.
         */
        static GoogleSignInAccount signedIn;

        @Implementation
        protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
            return signedIn;
        }

        @Implementation
        protected static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
            // Reached when the settings screen gets the sign-in activity's result, which the Drive
            // test feeds back with RESULT_OK.
            signedIn = GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google"));
            return Tasks.forResult(signedIn);
        }
    }

    /** ... and the OAuth token Play services hands out for the signed-in account. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            // The token is derived from the account name, so the same account always gets the same
            // token.
            return "token-of-" + accountName;
        }
    }

    @Before
    public void setUp() throws IOException {
        // A fresh temp root per test, so no file uploaded by an earlier test can satisfy a later
        // check.
        File root = Files.createTempDirectory("cloud").toFile();
        dropboxFiles = new File(root, "dropbox");
        driveFiles = new File(root, "drive");
        // Port 0 lets each server bind a free port, which getPort then reports.
        dropbox = new DropboxServer(0, dropboxFiles);
        drive = new DriveServer(0, driveFiles);
        // The Dropbox address has no trailing slash and the Drive root ends in one, each matching
        // the form its property holds.
        System.setProperty("dropbox.server", "http://127.0.0.1:" + dropbox.getPort());
        System.setProperty("drive.root", "http://127.0.0.1:" + drive.getPort() + "/");
        ShadowGoogleSignIn.signedIn = null;
        // The host's part: Android names the app's process after the package and starts WorkManager
        // from the manifest's startup provider in each new process; Robolectric does neither, and
        // each test is a new process.
        app().getApplicationInfo().processName = app().getPackageName();
        // Default configuration; its task executor backs the WorkManagerImpl installed as the
        // delegate that WorkManager.getInstance returns.
        Configuration work = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        // Mounted external storage lets FileUtil's recording folders be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 2000 ms duration, so the save path can read a duration from
        // the random bytes that record writes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() throws Exception {
        // A settings screen left open would come back (and save its state) when the next test's
        // main screen sets the night mode.
        for (ActivityController<SettingsActivity> settings : settingsOpened) {
            // Controllers already destroyed are skipped; recordWithDropbox destroys its own.
            if (!settings.get().isDestroyed()) {
                settings.pause().stop().destroy();
            }
        }
        // Work still in flight would otherwise hit servers that are already stopped.
        awaitUploads();
        dropbox.stop();
        drive.stop();
    }

    @Test
    public void syncSettingsAreLockedUntilPremiumIsBought() throws Exception {
        SettingsActivity settings = openSyncSettings().get();
        View overlay = settings.findViewById(R.id.locked_overlay);
        // Without premium the overlay covers the sync settings.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        buyPremium();
        // buyPremium idles the main looper, so the overlay is already hidden when it returns.
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void dropboxGetsTheNewRecordingAndFollowsMoveAndDeleteInTheList() throws Exception {
        // A request left unfinished holds the server's one thread, so the first upload is still
        // running when the second recording is saved.
        Socket hold = new Socket(InetAddress.getLoopbackAddress(), dropbox.getPort());
        hold.getOutputStream().write("POST /2/files/upload HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
        File recording = recordWithDropbox();
        File second = record(4000);
        // Both works must exist and have left ENQUEUED before the running count is checked.
        await(() -> works().size() == 2 && works().stream().noneMatch(work -> work.getState() == WorkInfo.State.ENQUEUED));
        // The second run waits for the first, which uploads what is queued.
        assertEquals(1, works().stream().filter(work -> work.getState() == WorkInfo.State.RUNNING).count());
        // Closing the held socket ends the stalled request and frees the server thread for the
        // queued uploads.
        hold.close();
        for (File saved : new File[] {recording, second}) {
            File stored = new File(dropboxFiles, "allrecordings/" + saved.getName());
            // For each of the two recordings, the server copy must arrive with identical bytes and
            // the database row must reach status 2.
            await(() -> stored.exists() && syncStatus(saved) == 2);
            assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(stored.toPath()));
        }
        String name = recording.getName();
        File stored = new File(dropboxFiles, "allrecordings/" + name);

        VoiceRecorderActivity main = openMainScreen();
        // Page 1 is the all-recordings list.
        ImageView cloud = row(main, 1, name).findViewById(R.id.backup);
        // After a finished upload, the row's backup icon is the cloud-upload drawable.
        assertEquals(R.drawable.baseline_cloud_upload_24, shadowOf(cloud.getDrawable()).getCreatedFromResId());

        chooseAction(row(main, 1, name), R.id.save_to_sd); // move to favorites
        File moved = new File(dropboxFiles, "favorites/" + name);
        // Moving the recording in the app also moves the server copy from allrecordings to
        // favorites.
        await(() -> moved.exists() && !stored.exists());

        // After the move the row sits on page 2, the favourites list.
        chooseAction(row(main, 2, name), R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Because recording_cb was clicked in recordWithDropbox, deleting locally also removes the
        // server copy.
        await(() -> !moved.exists());
    }

    @Test
    public void refusedDropboxUploadIsCountedAndRetried() throws Exception {
        // With a file where the folder should be, the first upload attempt fails.
        File blocker = blockDropboxFolder();
        File recording = recordWithDropbox();
        awaitUploads();
        // One failed attempt so far.
        assertEquals(1, Preferences.getDropboxUploadCount(app()));
        await(() -> syncStatus(recording) == 1); // still queued

        // Removing the blocker lets the next run store the file.
        assertTrue(blocker.delete());
        DropBoxWorker.enqueueUpload(app()); // what the next start of the app does
        awaitUploads();
        assertTrue(new File(dropboxFiles, "allrecordings/" + recording.getName()).exists());
        await(() -> syncStatus(recording) == 2);
        // A successful upload resets the failure count to 0.
        assertEquals(0, Preferences.getDropboxUploadCount(app()));
    }

    @Test
    public void dropboxUploadsWithTheTokenOfANewLink() throws Exception {
        // The server now refuses the token that recordWithDropbox stores.
        dropbox.revoke("dropbox-token");
        File recording = recordWithDropbox();
        awaitUploads();
        assertFalse(Preferences.isDropboxLinked()); // the refused token unlinks Dropbox

        // A different token, written the way the settings screen would after a new link.
        Preferences.setDropboxAccessToken("new-dropbox-token"); // linked again
        Preferences.setDropboxLinked(true);
        DropBoxWorker.enqueueUpload(app());
        awaitUploads();
        assertTrue(new File(dropboxFiles, "allrecordings/" + recording.getName()).exists());
    }

    @Test
    public void dropboxUploadIsGivenUpAtTheRetryLimit() throws Exception {
        File blocker = blockDropboxFolder();
        File recording = recordWithDropbox();
        awaitUploads();
        // Traced: the first run leaves a count of 1; each pass asserts the current count and
        // starts one more run, so the pass with failures = 9 starts the tenth attempt.
        for (int failures = 1; failures < 10; failures++) {
            assertEquals(failures, Preferences.getDropboxUploadCount(app()));
            DropBoxWorker.enqueueUpload(app());
            awaitUploads();
        }
        // After the tenth failure the recording is dropped from the queue and the count is reset.
        await(() -> syncStatus(recording) == 0); // given up: not synced, and out of the queue
        assertEquals(0, Preferences.getDropboxUploadCount(app()));
        // The notification posted under id 10000 must carry the alert icon.
        Notification error = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(10000);
        assertEquals(R.drawable.notification_alert, error.getSmallIcon().getResId());

        // Once the recording is given up, a later run does not upload it even though the folder is
        // free again.
        assertTrue(blocker.delete());
        DropBoxWorker.enqueueUpload(app());
        awaitUploads();
        assertFalse(new File(dropboxFiles, "allrecordings/" + recording.getName()).exists());
    }

    @Test
    public void driveGetsTheNewRecordingInTheAppFolder() throws Exception {
        buyPremium();
        SettingsActivity settings = openSyncSettings().get();
        // Row 0 (Google Drive) starts the sign-in activity for a result.
        chooseProvider(settings, 0);
        Intent signIn = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK makes the app call the shadowed getSignedInAccountFromIntent, which
        // signs the user in.
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // The same checkbox that recordWithDropbox clicks to turn on automatic sync.
        settings.findViewById(R.id.encryption_cb).performClick();
        assertEquals("GOOGLE_DRIVE", Preferences.getSelectedSyncProvider());

        File recording = record(700 * 1024); // two chunks of the resumable upload
        // Saving starts GoogleDriveService, but Robolectric does not run started services, so the
        // test builds it from the captured intent.
        Intent service = shadowOf(app()).getNextStartedService();
        assertNotNull(service);
        // startCommand(0, 1) passes no flags and start id 1.
        GoogleDriveService uploader = Robolectric.buildService(GoogleDriveService.class, service).create().startCommand(0, 1).get();
        // The upload runs as a foreground service with notification id 333.
        assertEquals(333, shadowOf(uploader).getLastForegroundNotificationId());
        // Drive uploads are stored under the voicex folder on the server.
        File stored = new File(driveFiles, "voicex/allrecordings/" + recording.getName());
        await(() -> stored.exists() && syncStatus(recording) == 2);
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(stored.toPath()));
        // The Drive sync also creates the favorites folder next to allrecordings.
        assertTrue(new File(driveFiles, "voicex/favorites").isDirectory());
    }

    /** The server can't store anything under /allrecordings while this file stands in the way. */
    private File blockDropboxFolder() throws IOException {
        // A plain file takes the path where the allrecordings folder would be.
        File blocker = new File(dropboxFiles, "allrecordings");
        blocker.getParentFile().mkdirs();
        // createNewFile returns false if the path already exists, which fails the test here.
        assertTrue(blocker.createNewFile());
        return blocker;
    }

    /** Uploads run on WorkManager's threads: waits until they are done. */
    private static void awaitUploads() throws Exception {
        // isFinished is true for succeeded, failed and cancelled work; with no tagged work,
        // allMatch is true and the wait ends at once.
        await(() -> works().stream().allMatch(work -> work.getState().isFinished()));
    }

    private static List<WorkInfo> works() {
        try {
            // get() blocks on the query's future; any failure becomes an AssertionError so the
            // method can be used inside await's conditions.
            return WorkManager.getInstance(app()).getWorkInfosByTag(DropBoxWorker.class.getName()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Dropbox chosen in the settings, syncing each recording after it is saved. */
    private File recordWithDropbox() throws Exception {
        // Sign-in stand-in: what Dropbox's sign-in leaves (SyncSettingsFragment.onResume stores it).
        Preferences.setDropboxAccessToken("dropbox-token");
        // With the link flag and token set, choosing Dropbox does not start a sign-in.
        Preferences.setDropboxLinked(true);
        buyPremium();
        ActivityController<SettingsActivity> controller = openSyncSettings();
        SettingsActivity settings = controller.get();
        // Row 1 is Dropbox.
        chooseProvider(settings, 1);
        settings.findViewById(R.id.encryption_cb).performClick(); // sync automatically
        settings.findViewById(R.id.recording_cb).performClick(); // don't keep deleted recordings there
        assertEquals("DROPBOX", Preferences.getSelectedSyncProvider());
        // The controller is also in settingsOpened; tearDown skips it once it is destroyed.
        controller.pause().stop().destroy(); // back to recording
        return record(3000);
    }

    /** A test-made purchase, delivered to the app's BillingManager as Play billing would. */
    private static void buyPremium() throws Exception {
        // Purchase JSON for the premium product with purchaseState 0 and acknowledged true; the
        // signature is empty.
        Purchase purchase = new Purchase("{\"productId\":\"premium\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"test-purchase\",\"acknowledged\":true}", "");
        // The purchase goes straight to onPurchasesUpdated with an OK response code, without a
        // billing connection.
        BillingManager.getInstance().onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        // Runs the UI updates the purchase posts before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<SettingsActivity> openSyncSettings() {
        Intent intent = new Intent(app(), SettingsActivity.class)
                .putExtra("fragment_class", SyncSettingsFragment.class.getName());
        // setup takes the activity through create, start and resume; it is recorded so tearDown
        // can close it.
        settingsOpened.add(Robolectric.buildActivity(SettingsActivity.class, intent).setup());
        return settingsOpened.get(settingsOpened.size() - 1);
    }

    /** Picks a row of the provider dialog (0 Google Drive, 1 Dropbox) and confirms. */
    private static void chooseProvider(SettingsActivity settings, int row) {
        settings.findViewById(R.id.choose_provider_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("SyncProviderDialogSettings");
        ListView list = dialog.getDialog().findViewById(R.id.settingsServicesList);
        // The row index is passed as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        dialog.getDialog().findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen, after the wizard, with the permissions granted. */
    private static VoiceRecorderActivity openMainScreen() throws InterruptedException {
        Preferences.setWizardFinished(app(), true);
        // Granted up front so the main screen does not stop to ask for permissions.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        VoiceRecorderActivity main = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The row of a recording in a list page of the main screen (1 all recordings, 2 favorites). */
    private static View row(VoiceRecorderActivity main, int page, String name) throws InterruptedException {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(page);
        // The adapter returns the fragment that backs the requested page.
        RecListFragment fragment = ((TabOptionsFragmentAdapter) pager.getAdapter()).getRecListFragment(pager, page);
        ListView list = fragment.getView().findViewById(R.id.listview);
        // A one-element array, because the lambda cannot assign a local variable.
        View[] row = new View[1];
        // The list fills asynchronously, so each poll measures and lays it out at 1080 x 1920 to
        // create child views, then maps each child to its item by adding the first visible
        // position.
        await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                if (item instanceof RecFileData && name.equals(((RecFileData) item).getFileName())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Picks an action from a row's overflow menu. */
    private static void chooseAction(View row, int action) {
        row.findViewById(R.id.overflow_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The overflow menu shows in a popup window; its ListView is found by walking the content
        // view.
        ListView items = listIn(shadowOf(app()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == action) {
                // Every item whose id matches is clicked, with a null view.
                items.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Depth-first search; the loop does not run for a view that is not a ViewGroup, and the
        // method returns null when no ListView is found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** A recording of the given size, saved through the app's own save path. */
    private static File record(int size) throws Exception {
        // startRecording returns the path of the file being recorded; the test writes its own
        // bytes there, and stopRecording(true, null) then saves it through the app's save path.
        String path = RecordManager.getInstance().startRecording(Preferences.getAudioEncoding());
        byte[] audio = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes, while 3000 and 4000
        // give different content.
        new Random(size).nextBytes(audio);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(audio);
        }
        RecordManager.getInstance().stopRecording(true, null);
        File[] saved = new File(FileUtil.getAllRecordingsDirectory()).listFiles();
        Arrays.sort(saved); // voice_x--001, voice_x--002, ...
        // The newest saved recording is last in the sorted listing.
        return saved[saved.length - 1];
    }

    private static int syncStatus(File recording) {
        Recordings row = Recordings.loadRecording(recording.getName());
        // -1 when the recording has no database row.
        return row == null ? -1 : row.getSyncStatus();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 20-second deadline, after which the assertion fails with "timed out"; each poll drains
        // the main looper so posted callbacks run, then sleeps 20 ms so background threads can
        // progress.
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
