/*
 * Boots the manifest's Application and launcher activity under Robolectric and checks which screen
 * the launch ends on. With the wizard not yet finished, the launcher activity finishes at once and
 * starts the wizard. Once the wizard flag is set, the same launch intent opens the main screen,
 * which has three tabs and a drawer that can be opened.
 */
package com.zenrelix.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrelix.voicerecorder.dbmodel.Recordings;
import com.zenrelix.voicerecorder.util.Preferences;
import com.zenrelix.voicerecorder.wizard.WizardActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start as StartApp makes it: the manifest's Application, then its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs the work the activity posted during setup, so it has finished or shown its screen
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherShowsTheWizardFirstAndTheMainScreenOnceItIsDone() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The context is the app's own Application class, so App.onCreate has run before the test
        // body.
        assertTrue(context instanceof App);
        // App.onCreate set up Sugar: its Recordings table keeps a row.
        new Recordings(2024, 5, 1, "kept", 0, "/rec/Memo.mp3", "Memo.mp3", "1", 1000, 10, "mp3", 0, null).save();
        assertEquals("kept", Recordings.loadRecording("Memo.mp3").getNote());

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity first = open(launch);
        // Without the wizard flag the launcher activity finishes and hands on to the wizard.
        assertTrue(first.isFinishing());
        assertEquals(WizardActivityNew.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        Preferences.setWizardFinished(context, true);
        Activity main = open(launch);
        assertFalse(main.isFinishing());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Tab count and pager page count must agree, three each.
        assertEquals(3, tabs.getTabCount());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        main.findViewById(R.id.drawer_button).performClick();
        // Gives the drawer's open animation a second of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // Robolectric draws no frames; computeScroll is the drawer's slide step that a frame runs.
        drawer.computeScroll();
        assertTrue(drawer.isDrawerVisible(Gravity.LEFT));
    }
}
