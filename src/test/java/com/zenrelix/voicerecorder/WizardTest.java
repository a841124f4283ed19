/*
 * Drives the app's first-start flow from start to finish under Robolectric. The launcher screen
 * hands over to the wizard, whose pages move on through its nav button. Permission requests are
 * answered by faking the system screen's result, and refusals go through the explanation dialog
 * tagged "loading". Other tests cover the permissions screen's result to the main screen, the
 * scheduling of reporting work by install date, and the forwarding of analytics broadcasts. setUp
 * runs before each test and rebuilds WorkManager, and the helpers idle the main looper after each
 * click or result, so queued callbacks have run before any assertion.
 */
package com.zenrelix.voicerecorder;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;

import com.zenrelix.voicerecorder.ui.PermissionsActivity;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.Preferences;
import com.zenrelix.voicerecorder.wizard.WizardActivityNew;
import com.zenrelix.voicerecorder.worker.ReportingWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The first-start wizard, the permissions screen and the retention reports.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    /**
     * One day in milliseconds (86,400,000), used to shift install dates and to step from one
     * milestone to the next.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // The platform's permission labels, which PermissionDialogSimple shows; Robolectric defines none.
        for (String name : new String[]{POST_NOTIFICATIONS, RECORD_AUDIO, READ_PHONE_STATE}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            // The label is the constant's last segment, e.g. "android.permission.RECORD_AUDIO"
            // gives "RECORD_AUDIO", which is the text that named() later compares against.
            info.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
            info.nonLocalizedDescription = "Needed by the recorder.";
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        // A device starts WorkManager through the manifest's InitializationProvider (WorkManagerInitializer:
        // the default configuration); Robolectric installs no providers, and WorkManager's instance outlives a test.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            // Both static fields are cleared, so the initialize call below builds a fresh instance
            // instead of meeting the one left by the previous test.
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    private static void idle() {
        // Runs every task already queued on the main looper, so dialogs, fragment transactions and
        // posted callbacks have happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE; the cast assumes the
     * fragment's dialog is an AppCompat AlertDialog.
     */
    private static void click(DialogFragment fragment, int which) {
        ((AlertDialog) fragment.getDialog()).getButton(which).performClick();
        idle();
    }

    private static DialogFragment dialog(FragmentManager fm) {
        // Returns null when no fragment with that tag is attached, and callers then fail with a
        // NullPointerException.
        return (DialogFragment) fm.findFragmentByTag("loading");
    }

    /** The refused permission that the explanation dialog names. */
    private static String named(FragmentManager fm) {
        // Takes the message's first line, which holds the permission label set in setUp; a message
        // with no newline makes indexOf return -1, and substring then throws.
        String message = ((TextView) dialog(fm).getDialog().findViewById(android.R.id.message)).getText().toString();
        return message.substring(0, message.indexOf('\n'));
    }

    /** Answers the activity's pending permission request as the system's permission screen does: refuses the given one. */
    private void answer(Activity activity, String refused) {
        // The pending request appears as a started-for-result intent that carries the permission
        // names in the platform's request-permissions extra.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Java zeroes the new array, and PERMISSION_GRANTED is 0, so every entry starts out
        // granted; only the refused one is then set to PERMISSION_DENIED (-1).
        int[] results = new int[names.length];
        // Grants all the names first and then denies the refused one, so that permission checks
        // made afterwards agree with the results sent back.
        shadowOf(app).grantPermissions(names);
        if (refused != null) {
            shadowOf(app).denyPermissions(refused);
            // A refused name that is not among the requested ones gives index -1, and this line
            // then throws ArrayIndexOutOfBoundsException.
            results[Arrays.asList(names).indexOf(refused)] = PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /** The first start: the launcher's main screen hands over to the wizard. */
    private static ActivityController<WizardActivityNew> firstStart() {
        // Because the wizard is not yet finished, the launcher activity must finish at once and
        // start the wizard.
        VoiceRecorderActivity first = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent toWizard = shadowOf(first).getNextStartedActivity();
        assertEquals(WizardActivityNew.class.getName(), toWizard.getComponent().getClassName());
        // The wizard is built from the very intent that the main screen sent, so any extras on
        // that intent reach it.
        ActivityController<WizardActivityNew> controller = Robolectric.buildActivity(WizardActivityNew.class, toWizard).setup();
        idle();
        return controller;
    }

    private static void next(Activity wizard) {
        // The same button moves to the next page and, on the permissions page, starts the
        // permission request.
        wizard.findViewById(R.id.wizard_nav_button).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the WorkSpec of the first entry of the unique work "REPORTING_WORKER" when that
     * entry is ENQUEUED, or null when the list is empty or the entry is in another state, such as
     * running or succeeded.
     */
    private static WorkSpec reportingWork(Application app) throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("REPORTING_WORKER").get();
        if (work.isEmpty() || work.get(0).getState() != WorkInfo.State.ENQUEUED) {
            return null;
        }
        // Room refuses the main thread, which is the test's.
        return CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                .workSpecDao().getWorkSpec(work.get(0).getId().toString())).get();
    }

    /** When milestone {@code day} falls: 23:00 UTC of the install day, that many days later. */
    private static long milestone(long install, int day) {
        // Example: an install at 10:30 UTC maps to 23:00 UTC of that same day, and day 7 adds 7 ×
        // DAY; an install after 23:00 UTC still maps to 23:00 of its own day, which is then
        // already past.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(install);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // day is an int, but DAY is a long, so the product is computed in long and does not
        // overflow.
        return calendar.getTimeInMillis() + day * DAY;
    }

    private static void assertReport(WorkSpec spec, int day, long expectedDelay) {
        assertNotNull("a report is scheduled", spec);
        assertEquals(day, spec.input.getLong("day_param", -1));
        // The 60,000 ms tolerance covers the gap between the app's clock reading and the test's.
        assertEquals(expectedDelay, spec.initialDelay, 60_000);
    }

    @Test
    public void firstStartRunsTheWizardToTheMainScreen() throws Exception {
        ActivityController<WizardActivityNew> controller = firstStart();
        WizardActivityNew wizard = controller.get();
        ViewPager2 pager = wizard.findViewById(R.id.viewPager);

        // Page 1: the privacy block opens and shows the policy.
        wizard.findViewById(R.id.privacy_layout).performClick();
        // Opening the privacy block switches the header to the policy title and starts a VIEW
        // intent.
        assertEquals(wizard.getString(R.string.weulatitle), text(wizard, R.id.header_title));
        assertEquals(Intent.ACTION_VIEW, shadowOf(wizard).getNextStartedActivity().getAction());
        next(wizard);
        // Page index 1 is the permissions page.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(wizard.getString(R.string.wtitlepermissions), text(wizard, R.id.wizard_title));

        // The microphone refused: the dialog explains it, and its grant button asks again; then everything is granted.
        next(wizard);
        answer(wizard, RECORD_AUDIO);
        assertEquals("RECORD_AUDIO", named(wizard.getSupportFragmentManager()));
        click(dialog(wizard.getSupportFragmentManager()), DialogInterface.BUTTON_POSITIVE);
        answer(wizard, null);
        Intent overlay = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        // The overlay settings screen: allowed there, the wizard comes back on its end page.
        controller.pause().stop();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.restart().start().resume();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(wizard.getString(R.string.wtextend), text(wizard, R.id.wizard_title));

        next(wizard);
        assertTrue(wizard.isFinishing());
        assertTrue(Preferences.isWizardFinished(app));
        Set<String> steps = app.getSharedPreferences("OnboardingPrefs", 0).getStringSet("OnboardingStepsCompleted", null);
        // Each visited page and the finish are recorded as separate steps.
        assertEquals(Set.of("wstep_0", "wstep_1", "wstep_2", "wfinished"), steps);
        assertFalse(app.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());
        long install = Preferences.getInstallDate(app);
        // The day-0 report is due at 23:00 UTC on the install day, with an expected floor of 100
        // ms; an install at 23:30 UTC gives a difference of −30 minutes, so the expected delay is
        // 100.
        assertReport(reportingWork(app), 0, Math.max(milestone(install, 0) - install, 100));

        // The main screen opens with every permission held, so it asks for none.
        Intent toMain;
        // Skips the other started intents still queued, such as the policy link and the overlay
        // settings, until it reaches the main screen's; a missing one would make getComponent
        // throw on null.
        do {
            toMain = shadowOf(wizard).getNextStartedActivity();
        } while (!toMain.getComponent().getClassName().equals(VoiceRecorderActivity.class.getName()));
        // The main screen starts as a new task and clears the wizard's task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, toMain.getFlags());
        // Empties the queue, so the null check below sees only what the main screen itself starts.
        shadowOf(app).clearNextStartedActivities();
        VoiceRecorderActivity main = Robolectric.buildActivity(VoiceRecorderActivity.class, toMain).setup().get();
        idle();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The next start goes straight to the main screen.
        assertFalse(Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get().isFinishing());
    }

    @Test
    public void refusingInTheWizardClosesItUnfinished() {
        WizardActivityNew wizard = firstStart().get();
        // The first click moves to the permissions page, and the second one sends the request.
        next(wizard);
        next(wizard);
        answer(wizard, POST_NOTIFICATIONS);
        DialogFragment explanation = dialog(wizard.getSupportFragmentManager());
        assertTrue(((AlertDialog) explanation.getDialog()).isShowing());
        // Cancelling the explanation closes the wizard without marking it finished.
        click(explanation, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(wizard.isFinishing());
        assertFalse(Preferences.isWizardFinished(app));
    }

    @Test
    public void permissionsScreenReturnsItsResultToTheMainScreen() {
        // With the wizard marked done, the main screen asks through PermissionsActivity instead,
        // using request code 10121.
        Preferences.setWizardFinished(app, true);
        VoiceRecorderActivity main = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        idle();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10121, ask.requestCode);
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());

        // Phone state refused twice: the explanation asks again, then its cancel closes the screen; the main screen stays.
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        // The explanation dialogs are attached to the child fragment manager of
        // "PermissionsFragment", not to the activity's own.
        FragmentManager fragments = screen.getSupportFragmentManager().findFragmentByTag("PermissionsFragment").getChildFragmentManager();
        // The retry button sends the permission request.
        screen.findViewById(R.id.retry).performClick();
        answer(screen, READ_PHONE_STATE);
        assertEquals("READ_PHONE_STATE", named(fragments));
        click(dialog(fragments), DialogInterface.BUTTON_POSITIVE);
        answer(screen, READ_PHONE_STATE);
        // After the second refusal, the negative button closes the screen with RESULT_CANCELED.
        click(dialog(fragments), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Handing the cancel back must leave the main screen open.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());

        // Granted, then the overlay allowed in its settings screen: RESULT_OK and back to the main screen.
        PermissionsActivity again = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        again.findViewById(R.id.retry).performClick();
        answer(again, null);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(again).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Within half a second of overlays being allowed, the screen finishes with RESULT_OK and
        // starts the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(VoiceRecorderActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void reportsFollowTheInstallDayAndSkipMissedMilestones() throws Exception {
        // now is read before scheduling starts, so the expected delays run slightly longer than
        // the app's; the one-minute tolerance in assertReport absorbs this.
        long now = System.currentTimeMillis();
        // Past the last milestone (day 60) nothing is scheduled.
        setInstallDate(now - 62 * DAY);
        ReportingWorker.startReporting(app);
        assertNull(reportingWork(app));

        // Installed three days ago: days 0 and 1 have passed unreported and stay so; day 7 is next.
        long install = now - 3 * DAY;
        setInstallDate(install);
        ReportingWorker.startReporting(app);
        WorkSpec spec = reportingWork(app);
        assertReport(spec, 7, milestone(install, 7) - now);

        // When its time comes the report is logged, recorded, and day 14 is scheduled.
        WorkManagerImpl.getInstance(app).startWork(new StartStopToken(new WorkGenerationalId(spec.id, spec.getGeneration())));
        // Polls up to 100 times at 100 ms, about 10 s in all, until the enqueued work is a
        // different one whose day is no longer 7; the idle between polls lets main-thread
        // callbacks run.
        for (int i = 0; i < 100 && ((spec = reportingWork(app)) == null || spec.input.getLong("day_param", -1) == 7); i++) {
            Thread.sleep(100);
            idle();
        }
        // Only DAY_7 is recorded: days 0 and 1 were skipped rather than reported late.
        assertEquals(Set.of("DAY_7"), app.getSharedPreferences("ReportingWorkerPrefs", 0).getStringSet("ReportingStepCompleted", null));
        assertReport(spec, 14, milestone(install, 14) - now);
    }

    private void setInstallDate(long time) {
        // commit writes synchronously, unlike apply, so startReporting reads the new date straight
        // away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("INSTALL_DATE", time).commit();
    }

    @Test
    public void analyticsBroadcastsAreForwardedWhenNamedAndOfTypeFirebase() {
        // The app's verbose level logs each event it hands to Firebase Analytics.
        LogConfig.setLevel(3);
        ShadowLog.clear();
        // The same event is sent three times: once as type firebase, once as another type, and
        // once as firebase with an empty name; exactly one log line under "FirebaseEventB" that
        // mentions rec_saved is expected.
        Intent event = new Intent("custom_firebase_event").putExtra("eventName", "rec_saved").putExtra("fullText", "x");
        app.sendBroadcast(new Intent(event).putExtra("eventType", "firebase"));
        app.sendBroadcast(new Intent(event).putExtra("eventType", "other"));
        app.sendBroadcast(new Intent(event).putExtra("eventType", "firebase").putExtra("eventName", ""));
        idle();
        long forwarded = ShadowLog.getLogsForTag("FirebaseEventB").stream().filter(l -> l.msg.contains("rec_saved")).count();
        assertEquals(1, forwarded);
    }
}
