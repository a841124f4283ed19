/*
 * A single test runs the recordings list end to end: an older recording and its database row are
 * written directly, a newer one is saved through FileUtil, and then both rows are checked, played,
 * renamed across an activity recreation, given a note, moved to favourites, shared, deleted and
 * queued for cloud backup. AsyncTasks run on the calling thread, and idle() drains the main looper
 * after each UI action so results are in place before the next assertion. A loopback Dropbox
 * server answers the move requests that renames send. Row helpers measure and lay out the ListView
 * so child views exist, and assertRows checks both the adapter's items and the text shown for
 * them.
 */
package com.zenrelix.voicerecorder;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;
import com.zenrelix.stubserver.DropboxServer;
import com.zenrelix.voicerecorder.audio.RecFileData;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.files.SyncProvider;
import com.zenrelix.voicerecorder.googledrive.GoogleDriveService;
import com.zenrelix.voicerecorder.ui.PlayerActivity;
import com.zenrelix.voicerecorder.ui.adapters.FileAdapter;
import com.zenrelix.voicerecorder.ui.fragments.RecListFragment;
import com.zenrelix.voicerecorder.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the recordings list (All and Favourites tabs) and its file actions, from the launcher activity
 * through the rows' buttons, the overflow menu, the contextual bar and the dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsListTest {
    /**
     * Built once; every recording file in the test holds exactly these bytes.
     */
    private static final byte[] WAV = wav();
    /**
     * Replaced after recreate, since the old instance is destroyed.
     */
    private VoiceRecorderActivity activity;
    private DropboxServer dropbox;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks (list loads, Sugar rows) run where they are started; their results still go
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app's own classes read the wall clock, the framework (DateUtils.isToday) Robolectric's.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Renames also ask Dropbox to move its copy: the stand-in server answers on this machine.
        dropbox = new DropboxServer(0, Files.createTempDirectory("dropbox").toFile());
        // The server port is chosen at bind time, so the property is set after the server starts.
        System.setProperty("dropbox.server", "http://localhost:" + dropbox.getPort());
        // With the wizard finished, the launcher activity opens straight onto the list.
        Preferences.setWizardFinished(ApplicationProvider.getApplicationContext(), true);
    }

    @After
    public void tearDown() {
        dropbox.stop();
    }

    @Test
    public void listsRecordingsAndRunsFileActions() throws Exception {
        // One recording placed in the folder three days ago, the way an earlier session left it
        File all = new File(FileUtil.getAllRecordingsDirectory());
        File fav = new File(FileUtil.getFavoritesDirectory());
        all.mkdirs();
        String older = "Old.wav";
        // Three days back, so the recording falls under a weekday-and-date header rather than
        // today's.
        long then = System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS;
        Files.write(new File(all, older).toPath(), WAV);
        // The row stores the file's path, name, timestamp as a string, 2000 ms (shown as 00:02
        // below), byte length and "wav".
        new Recordings(1, 1, 1, null, 0, new File(all, older).getPath(), older, String.valueOf(then),
                2_000, WAV.length, "wav", 0, null).save();
        ActivityController<VoiceRecorderActivity> controller = Robolectric.buildActivity(VoiceRecorderActivity.class).setup();
        activity = controller.get();
        idle();
        // The expected header for the old recording: weekday and date, without the year.
        String thenHeader = DateUtils.formatDateTime(activity, then,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE);
        String today = activity.getString(R.string.today);
        assertRows(openTab(1), thenHeader, older);
        // Saved by the app's own path while the list is shown: the save broadcast reloads it.
        String newer = save(65_000);

        ListView favList = openTab(2);
        // With no favourites, the list has no adapter and the empty view is shown.
        assertNull(favList.getAdapter());
        assertEquals(View.VISIBLE, fragment(2).getView().findViewById(R.id.empty_view).getVisibility());

        ListView allList = openTab(1);
        // Headers are rows too, so positions 0 to 3 are today's header, the new file, the older
        // header and the old file; row 1 is the new recording and row 3 the old one.
        assertRows(allList, today, newer, thenHeader, older);
        View row = row(allList, 1);
        long stamp = Long.parseLong(Recordings.loadRecording(newer).getTimeStamp());
        assertEquals(FileAdapter.formatDate(stamp, activity), text(row, R.id.record_date));
        // 65,000 ms is shown as 01:05.
        assertEquals("01:05", text(row, R.id.record_duration));
        assertEquals("00:02", text(row(allList, 3), R.id.record_duration));
        // Without a note, the note view is INVISIBLE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.note).getVisibility());

        // play
        shadowOf(activity).clearNextStartedActivities();
        row.findViewById(R.id.play_image_view).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the row's RecFileData as a parcelable extra.
        assertEquals(newer, ((RecFileData) play.getParcelableExtra("extra_parcel")).getFileName());

        // rename, with the screen recreated while the dialog is open: a forbidden character keeps the
        // dialog open, a free name renames file, row and list
        renameDialog(allList, 1);
        // recreate destroys and rebuilds the activity; the fragment manager restores the rename
        // dialog, but the list has to be looked up again.
        activity = controller.recreate().get();
        idle();
        allList = openTab(1);
        EditText name = findDialog("RenameFileDialog").getDialog().findViewById(R.id.nameInput);
        // The input is prefilled with the name minus its extension, so "x.wav" gives "x".
        assertEquals(newer.substring(0, newer.lastIndexOf('.')), name.getText().toString());
        // The slash is refused and the dialog stays open.
        name.setText("a/b");
        clickIn(name, R.id.saveButton);
        assertTrue(findDialog("RenameFileDialog").getDialog().isShowing());
        name.setText("Meeting");
        clickIn(name, R.id.saveButton);
        assertFalse(new File(all, newer).exists());
        // The extension is kept, so "Meeting" becomes Meeting.wav, with the same bytes.
        assertArrayEquals(WAV, Files.readAllBytes(new File(all, "Meeting.wav").toPath()));
        // The database row follows the rename: the old name finds nothing and the new one finds
        // the row.
        assertNull(Recordings.loadRecording(newer));
        assertNotNull(Recordings.loadRecording("Meeting.wav"));
        assertRows(allList, today, "Meeting.wav", thenHeader, older);

        // a name that another recording has is refused
        name = renameDialog(allList, 3);
        name.setText("Meeting");
        clickIn(name, R.id.saveButton);
        // The refusal shows a toast and leaves the file and the list unchanged.
        assertEquals(activity.getString(R.string.name_taken), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(all, older).exists());
        assertRows(allList, today, "Meeting.wav", thenHeader, older);

        // note
        menu(allList, 1, R.id.add_note);
        EditText note = findDialog("AddNoteDialog").getDialog().findViewById(R.id.fragment_feedback_subject);
        note.setText("Call Bob");
        clickIn(note, R.id.btnSave);
        assertEquals("Call Bob", Recordings.loadRecording("Meeting.wav").getNote());
        // A saved note makes the row's note view visible.
        assertEquals(View.VISIBLE, row(allList, 1).findViewById(R.id.note).getVisibility());

        // move to favourites
        menu(allList, 1, R.id.save_to_sd);
        assertFalse(new File(all, "Meeting.wav").exists());
        assertTrue(new File(fav, "Meeting.wav").exists());
        Recordings moved = Recordings.loadRecording("Meeting.wav");
        // The row is marked favourite and its full path points into the favourites folder.
        assertEquals(1, moved.getFavorite());
        assertEquals(new File(fav, "Meeting.wav").getAbsolutePath(), moved.getFullPath());
        // Today's header disappears from the all list once its only recording has moved.
        assertRows(allList, thenHeader, older);
        favList = openTab(2);
        assertRows(favList, today, "Meeting.wav");
        // Position 1 comes after the header; the note moves with the recording.
        assertEquals("Call Bob", ((RecFileData) favList.getAdapter().getItem(1)).getNote());

        // share from the contextual bar of a long-pressed row: the intent carries the file's content URI
        row(favList, 1).performLongClick();
        idle();
        shadowOf(activity).clearNextStartedActivities();
        find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu()
                .performIdentifierAction(R.id.action_bar_share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.zenrelix.voicerecorder.attach.fileprovider", uri.getAuthority());
        // Querying the content URI returns the file's display name and its size, which must equal
        // the WAV length.
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            file.moveToFirst();
            assertEquals("Meeting.wav", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(WAV.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // delete, after the confirmation
        menu(favList, 1, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(fav, "Meeting.wav").exists());
        assertNull(Recordings.loadRecording("Meeting.wav"));
        // The favourites adapter is empty afterwards and the empty view shows again.
        assertEquals(0, favList.getAdapter().getCount());
        assertEquals(View.VISIBLE, fragment(2).getView().findViewById(R.id.empty_view).getVisibility());

        // backup to the chosen cloud: the upload is queued, the row shows it in progress, the DB row is marked
        openTab(1);
        Preferences.setSelectedSyncProvider(SyncProvider.GOOGLE_DRIVE.toString());
        row(allList, 1).findViewById(R.id.backup).performClick();
        idle();
        assertEquals(GoogleDriveService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // Tapping backup sets the row's sync status to 1.
        assertEquals(1, Recordings.loadRecording(older).getSyncStatus());
        ImageView cloud = row(allList, 1).findViewById(R.id.backup);
        // The row's cloud icon switches to the in-progress drawable.
        assertEquals(R.drawable.in_progress_icon, shadowOf(cloud.getDrawable()).getCreatedFromResId());
    }

    private String save(long durationMs) throws Exception {
        // The WAV is written to a cache-dir temp file, which saveNewRecording takes as its source.
        File tmp = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "rec.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(WAV);
        }
        RecFileData data = FileUtil.getInstance().saveNewRecording(tmp.getPath(), durationMs, 300, null);
        // Delivers the save broadcast that reloads the list.
        idle();
        return data.getFileName();
    }

    private ListView openTab(int page) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Clicking the tab's view selects its page as a user would.
        tabs.getTabAt(page).view.performClick();
        idle();
        return fragment(page).getView().findViewById(R.id.listview);
    }

    private RecListFragment fragment(int page) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The page is matched through the fragment's "index" argument.
            if (f instanceof RecListFragment && f.getArguments().getInt("index") == page) {
                return (RecListFragment) f;
            }
        }
        throw new AssertionError("no list page " + page);
    }

    private static View row(ListView list, int position) {
        int exactly = View.MeasureSpec.EXACTLY;
        // An exact 480 x 1600 measure and layout make the list create child views for the visible
        // positions; the position is turned into a child index by subtracting the first visible
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(1600, exactly));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void menu(ListView list, int position, int itemId) {
        row(list, position).findViewById(R.id.overflow_button).performClick();
        idle();
        // The overflow popup is the newest window, so its ListView is searched for there.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView items = find(windows.get(windows.size() - 1), ListView.class);
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                // Only the first matching item is clicked, followed by an idle, and the method
                // returns.
                items.performItemClick(items.getChildAt(i), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no menu item has the requested id.
        fail("no menu item " + itemId);
    }

    private EditText renameDialog(ListView list, int position) {
        menu(list, position, R.id.rename);
        return findDialog("RenameFileDialog").getDialog().findViewById(R.id.nameInput);
    }

    private DialogFragment findDialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void clickIn(View field, int buttonId) {
        // The button is looked up from the root view of the window that holds the field.
        field.getRootView().findViewById(buttonId).performClick();
        idle();
    }

    /**
     * Expected labels are given in adapter order, and the counts must match.
     */
    private static void assertRows(ListView list, String... rows) {
        ListAdapter adapter = list.getAdapter();
        assertEquals(rows.length, adapter.getCount());
        for (int i = 0; i < rows.length; i++) {
            RecFileData item = (RecFileData) adapter.getItem(i);
            // Items for which isStarred is true, such as the date headers, are compared by title,
            // and the others by file name and by the filename text shown in their row.
            assertEquals(rows[i], item.isStarred() ? item.getTitle() : item.getFileName());
            if (!item.isStarred()) {
                assertEquals(rows[i], text(row(list, i), R.id.filename));
            }
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the given type, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** A short silent 8 kHz mono 16-bit WAV. */
    private static byte[] wav() {
        // 1600 data bytes are 800 16-bit mono samples, a tenth of a second at 8 kHz.
        int data = 1600;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte PCM header: RIFF size 36 + data, fmt chunk size 16, format 1 (PCM), 1
        // channel, 8000 Hz, byte rate 16000 (8000 × 2 bytes), block align 2, 16 bits, then the
        // data size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        // The buffer is filled only up to the header, so the 1600 sample bytes stay zero, which is
        // silence.
        return b.array();
    }
}
