/*
 * Drives the main screen under Robolectric to check premium state, ad timing, the exit dialog, the
 * rate prompt and the drawer's share and feedback items. setUp marks the wizard finished, nulls
 * the static instance field of three singletons and clears the pending-ad flag, so each test
 * starts bare; a test may call setUp again to act as a fresh process start. Helpers build the main
 * activity and drain the main looper, find drawer items in the navigation header, press dialog
 * buttons and follow the sync settings intent the drawer starts. Each test then pushes state (a
 * billing answer, backdated stored dates, the rater's preferences) and checks what the screens
 * show.
 */
package com.zenrelix.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.zenrelix.voicerecorder.ads.CalldoradoInterstitialAd;
import com.zenrelix.voicerecorder.ads.GoogleNativeListAds;
import com.zenrelix.voicerecorder.premium.BillingManager;
import com.zenrelix.voicerecorder.ui.SettingsActivity;
import com.zenrelix.voicerecorder.ui.dialogs.ExitDialogActivity;
import com.zenrelix.voicerecorder.util.AdvertController;
import com.zenrelix.voicerecorder.util.MainAppData;
import com.zenrelix.voicerecorder.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Premium purchase, ads, exit dialog, rate prompt and the drawer's other items, from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumAdsTest {

    /**
     * One day in milliseconds; subtracting it from a stored date makes day-based checks see a day
     * gone by without touching the clock.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = ApplicationProvider.getApplicationContext();
        // Set before any activity is built, since every test here starts by opening the main
        // screen.
        Preferences.setWizardFinished(context, true);
        // The app's singletons live as long as its process; each test is a new process.
        for (Class<?> c : new Class<?>[]{BillingManager.class, CalldoradoInterstitialAd.class, GoogleNativeListAds.class}) {
            // getDeclaredField throws NoSuchFieldException if a class has no field named instance,
            // which fails setUp before any test runs.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // A null target is allowed for a static field; the singleton a previous start made is
            // dropped.
            f.set(null, null);
        }
        // The flag is static, so it would otherwise carry over between tests and between the two
        // starts in the premium test.
        AdvertController.adPending = false;
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so posted work such as dialog display
        // and billing callbacks is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VoiceRecorderActivity openMain() {
        // setup() takes the activity through create, start, resume and visible; idle then runs
        // whatever those steps posted.
        VoiceRecorderActivity activity = Robolectric.buildActivity(VoiceRecorderActivity.class).setup().get();
        idle();
        return activity;
    }

    private static View drawerItem(Activity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.side_nav_view);
        // The drawer's items live in header view 0 of the navigation view, so every lookup goes
        // through that header rather than the activity.
        return nav.getHeaderView(0).findViewById(id);
    }

    private static void click(DialogFragment fragment, int which) {
        ((AlertDialog) fragment.getDialog()).getButton(which).performClick();
        // The button handler may post its follow-up work, so the looper is drained before the
        // caller checks results.
        idle();
    }

    /** Opens the sync settings from the drawer and tells whether their premium lock shows. */
    private static boolean syncSettingsLocked(VoiceRecorderActivity main) {
        // The click only starts an intent; Robolectric records it instead of launching, so the
        // test takes it and builds the settings screen from it.
        drawerItem(main, R.id.cloud_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // Visible overlay means locked; any other visibility counts as unlocked.
        return settings.findViewById(R.id.locked_overlay).getVisibility() == View.VISIBLE;
    }

    @Test
    public void purchaseStaysUnpaidWithoutStoreAndATestPurchaseTurnsPremiumOn() throws Exception {
        VoiceRecorderActivity main = openMain();
        TextView status = (TextView) drawerItem(main, R.id.premium_status);
        // Before any purchase the status shows the plain premium_status string.
        assertEquals(main.getString(R.string.premium_status), status.getText().toString());

        // Upgrade item -> question dialog -> OK -> purchase flow: there is no store, so it stays unpaid.
        drawerItem(main, R.id.upgrade_layout).performClick();
        idle();
        // The idle after the click lets the fragment transaction commit, so the dialog is findable
        // under the tag "question".
        DialogFragment question = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("question");
        click(question, DialogInterface.BUTTON_POSITIVE);
        // No billing service exists under Robolectric, so the purchase flow ends in this toast and
        // nothing is bought.
        assertEquals(main.getString(R.string.sorry_cannot_connect_play_label), ShadowToast.getTextOfLatestToast());
        // The persisted premium flag is still false, which the later restart depends on.
        assertFalse(MainAppData.getInstance().isStoredFlag());
        assertEquals(View.VISIBLE, drawerItem(main, R.id.upgrade_layout).getVisibility());
        // The lock check consumes the next started intent, so it must follow every other intent
        // the test cares about.
        assertTrue(syncSettingsLocked(main));

        // The store's answer, made by the test, through the billing listener.
        Purchase purchase = new Purchase("{\"productId\":\"premium\",\"purchaseToken\":\"token-1\","
                + "\"purchaseState\":1,\"acknowledged\":true}", "signature");
        // A purchased, acknowledged purchase in the billing library's JSON form, with an OK
        // result, is what the store would send after a real buy.
        BillingManager.getInstance().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        idle();
        // The same status view updates in place; the activity is not recreated.
        assertEquals(main.getString(R.string.app_is_premium), status.getText().toString());
        assertEquals(View.GONE, drawerItem(main, R.id.upgrade_layout).getVisibility());
        assertEquals(View.VISIBLE, drawerItem(main, R.id.premium_icon).getVisibility());
        assertFalse(syncSettingsLocked(main));

        // The stored flag carries premium into the next start.
        setUp();
        // setUp nulled the singletons, so only what was stored can carry premium into this
        // activity.
        VoiceRecorderActivity next = openMain();
        assertEquals(View.GONE, drawerItem(next, R.id.upgrade_layout).getVisibility());
    }

    @Test
    public void adsRunTheirNoFillBranchesAndWaitADayAndNinetySeconds() {
        // Logs are cleared so only this test's ad-load failures are counted below.
        ShadowLog.clear();
        VoiceRecorderActivity main = openMain();
        long firstRun = Preferences.getInstalledDate();
        // assertNotEquals with a message puts the message first and the unexpected value second.
        assertNotEquals("the first resume stores the first-run date", 0, firstRun);
        // On the first-run day neither check passes.
        assertFalse(AdvertController.isAdDue(context));
        assertFalse(AdvertController.shouldShowAd(context));

        // A day later: the interstitial is due, but nothing fills.
        Preferences.setInstalledDate(firstRun - DAY);
        // Backdating the first-run date by DAY is enough to make the ad due.
        assertTrue(AdvertController.isAdDue(context));
        assertTrue(AdvertController.shouldShowAd(context));
        // A second start of the main screen with the ad now due makes the ads load; the asserts
        // below check that none filled.
        Robolectric.buildActivity(VoiceRecorderActivity.class).setup();
        idle();
        assertNull(CalldoradoInterstitialAd.getInstance().adRequest);
        // List ads: three failed loads in a row stop the loading; no ad row is there to insert.
        long failures = ShadowLog.getLogsForTag("GoogleNativeListAds").stream()
                .filter(l -> l.msg.equals("Failed to load ad")).count();
        // Exactly three failure lines under the list-ad tag, after which loading stops.
        assertEquals(3, failures);
        assertNull(GoogleNativeListAds.getInstance().getNextAd());

        // The exit dialog's interstitial has nothing to show: no show time is stored.
        main.onBackPressed();
        // Back starts the exit dialog for a result; building that activity runs its interstitial
        // path.
        Intent exit = shadowOf(main).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(ExitDialogActivity.class, exit).setup();
        // Zero means no show time was ever stored, as nothing was shown.
        assertEquals(0, Preferences.getLastRunDate());
        assertFalse(AdvertController.adPending);

        // 90 seconds between two shown interstitials.
        Preferences.setLastRunDate(System.currentTimeMillis() - 60_000);
        // 60 s since the last show is under the 90 s gap, so no ad; at 90 s the gap is met.
        assertFalse(AdvertController.shouldShowAd(context));
        Preferences.setLastRunDate(System.currentTimeMillis() - 90_000);
        assertTrue(AdvertController.shouldShowAd(context));
    }

    @Test
    public void backOpensTheExitDialogWhoseConfirmQuitsAndCancelStays() {
        VoiceRecorderActivity main = openMain();
        // No comes first so the main screen is still running for the Yes pass, which ends it.
        for (int button : new int[]{R.id.button_no, R.id.button_yes}) {
            main.onBackPressed();
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            // The request code the main screen uses when it starts the exit dialog.
            assertEquals(801, request.requestCode);
            assertEquals(ExitDialogActivity.class.getName(), request.intent.getComponent().getClassName());
            ExitDialogActivity exit = Robolectric.buildActivity(ExitDialogActivity.class, request.intent).setup().get();
            exit.findViewById(button).performClick();
            // Both buttons finish the dialog; only the result code they set differs.
            assertTrue(exit.isFinishing());
            int result = shadowOf(exit).getResultCode();
            // receiveResult hands the dialog's result to the main activity's onActivityResult, as
            // Android would on return.
            shadowOf(main).receiveResult(request.intent, result, null);
            // The main screen finishes only after Yes; after No it stays open.
            assertEquals(button == R.id.button_yes, main.isFinishing());
        }
    }

    @Test
    public void ratePromptComesOnTheFourthLaunchAfterADay() {
        PackageInfo market = new PackageInfo();
        market.packageName = "com.android.vending";
        // A package under the store's package name stays installed for every launch below.
        shadowOf(context.getPackageManager()).installPackage(market);

        for (int launch = 1; launch <= 4; launch++) {
            // Launches 1 to 4 show nothing while the stored first-launch date is still today.
            assertNull("launch " + launch, openMain().getSupportFragmentManager().findFragmentByTag("AppRateDialog"));
        }
        // Mode 0 is MODE_PRIVATE, the same file the rate prompt keeps its counts in.
        android.content.SharedPreferences rater = context.getSharedPreferences("apprater", 0);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next launch reads the backdated date.
        rater.edit().putLong("date_firstlaunch", rater.getLong("date_firstlaunch", 0) - DAY).apply();

        // Launch 5: four launches and a day are past. "Later" closes it and counting starts again.
        VoiceRecorderActivity main = openMain();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AppRateDialog");
        assertNotNull(dialog);
        // Remind later closes the dialog and starts the count again.
        dialog.getDialog().findViewById(R.id.button_app_remind_later).performClick();
        idle();
        for (int launch = 6; launch <= 8; launch++) {
            assertNull("launch " + launch, openMain().getSupportFragmentManager().findFragmentByTag("AppRateDialog"));
        }

        // Launch 9: "rate" opens the store page and the prompt never comes again.
        main = openMain();
        dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AppRateDialog");
        dialog.getDialog().findViewById(R.id.button_app_rate).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a market details URI for the app's own package.
        assertEquals("market://details?id=com.zenrelix.voicerecorder", store.getDataString());
        for (int launch = 10; launch <= 13; launch++) {
            // After rating, launches 10 to 13 show nothing.
            assertNull("launch " + launch, openMain().getSupportFragmentManager().findFragmentByTag("AppRateDialog"));
        }
    }

    @Test
    public void drawerRecommendAndFeedbackOpenShareAndMailChoosers() {
        VoiceRecorderActivity main = openMain();
        ShadowActivity shadow = shadowOf(main);
        // Intents started while the screen was set up are dropped, so the next one is the
        // drawer's.
        shadow.clearNextStartedActivities();

        drawerItem(main, R.id.recommend_app_layout).performClick();
        // Each drawer item starts a chooser; the intent it wraps sits in EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.recommend_text), share.getStringExtra(Intent.EXTRA_TEXT));

        drawerItem(main, R.id.feedback_txt).performClick();
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // ACTION_SEND carries the text while the mailto selector limits the choice to mail apps.
        assertEquals("mailto:", mail.getSelector().getDataString());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body begins with the app line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App: VoiceX"));
    }
}
