package com.zenrelix.voicerecorder;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.zenrelix.voicerecorder.wizard.WizardActivityNew;
import com.zenrelix.voicerecorder.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.List;

/**
 * The first-start wizard, the permissions screen and the retention reports.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private Application app;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        ShadowLog.stream = System.out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(DialogFragment fragment, int which) {
        ((AlertDialog) fragment.getDialog()).getButton(which).performClick();
        idle();
    }

    private static void answer(android.app.Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    @Test
    public void firstStartRunsTheWizardToTheMainScreen() throws Exception {
        VoiceRecorderActivity first = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent toWizard = shadowOf(first).getNextStartedActivity();
        assertEquals(WizardActivityNew.class.getName(), toWizard.getComponent().getClassName());

        ActivityController<WizardActivityNew> controller = Robolectric.buildActivity(WizardActivityNew.class, toWizard).setup();
        WizardActivityNew wizard = controller.get();
        idle();
        ViewPager2 pager = wizard.findViewById(R.id.viewPager);

        // Page 1: the privacy block opens and shows the policy.
        System.out.println("BEFORE " + ((TextView) wizard.findViewById(R.id.header_title)).getText() + " " + wizard.findViewById(R.id.header_title).getParent());
        System.out.println("CLICK " + wizard.findViewById(R.id.privacy_layout).performClick());
        System.out.println("STR " + wizard.getString(R.string.weulatitle) + " / " + wizard.getResources().getString(R.string.weulatitle));
        assertEquals(wizard.getString(R.string.weulatitle), ((TextView) wizard.findViewById(R.id.header_title)).getText().toString());
        assertEquals(Intent.ACTION_VIEW, shadowOf(wizard).getNextStartedActivity().getAction());

        wizard.findViewById(R.id.wizard_nav_button).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(wizard.getString(R.string.wtitlepermissions), ((TextView) wizard.findViewById(R.id.wizard_title)).getText().toString());

        // Page 2: the permissions are asked; a refusal explains and asks again, then they are granted.
        wizard.findViewById(R.id.wizard_nav_button).performClick();
        answer(wizard, PackageManager.PERMISSION_DENIED);
        DialogFragment dialog = (DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("loading");
        System.out.println("DIALOG " + dialog);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, RECORD_AUDIO, READ_PHONE_STATE);
        answer(wizard, PackageManager.PERMISSION_GRANTED);
        Intent overlay = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        // The overlay settings screen: granted there, the wizard comes back on its end page.
        controller.pause().stop();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(WizardActivityNew.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        controller.restart().start().resume();
        idle();
        assertEquals(2, pager.getCurrentItem());

        wizard.findViewById(R.id.wizard_nav_button).performClick();
        idle();
        assertTrue(wizard.isFinishing());
        assertTrue(Preferences.isWizardFinished(app));
        Intent toMain = shadowOf(wizard).getNextStartedActivity();
        System.out.println("STEPS " + app.getSharedPreferences("OnboardingPrefs", 0).getAll());

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("REPORTING_WORKER").get();
        System.out.println("WORK " + work);
        WorkSpec spec = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(work.get(0).getId().toString());
        System.out.println("SPEC " + spec.input + " " + spec.initialDelay + " " + spec.lastEnqueueTime + " now " + System.currentTimeMillis());

        VoiceRecorderActivity main = Robolectric.buildActivity(VoiceRecorderActivity.class, toMain).setup().get();
        idle();
        assertFalse(main.isFinishing());
        System.out.println("NEXT " + shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(spec.initialDelay + 1000));
        Thread.sleep(2000);
        System.out.println("WORK2 " + WorkManager.getInstance(app).getWorkInfosForUniqueWork("REPORTING_WORKER").get());
        System.out.println("PREFS " + app.getSharedPreferences("ReportingWorkerPrefs", 0).getAll());
    }
}
