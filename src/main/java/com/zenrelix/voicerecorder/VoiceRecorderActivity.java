/*
 * The main screen of a voice recorder: a three-page ViewPager with tabs, where page 0 holds a
 * RecordingFragment and pages 1 and 2 hold RecListFragment lists, plus a navigation drawer,
 * premium status views, ads and cloud sync start-up. onCreate builds the UI, starts Dropbox or
 * Google Drive work according to Preferences, registers local broadcast receivers and starts a
 * FileSearchTask. Status codes reach the lists through onTaskUpdate, onActionComplete,
 * onFilesLoaded and handleStatusUpdate, which find each page through pagerAdapter and currentPage.
 * Static flags such as sRefreshNeeded and sBackStackPending are shared with other classes through
 * static setters. Receivers registered in onCreate are removed in onDestroy, and finishReceiver is
 * registered in onResume and removed in onPause.
 */
package com.zenrelix.voicerecorder;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.calldorado.Calldorado;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zenrelix.voicerecorder.ads.CalldoradoInterstitialAd;
import com.zenrelix.voicerecorder.ads.GoogleNativeListAds;
import com.zenrelix.voicerecorder.ads.NativeAdsTimeout;
import com.zenrelix.voicerecorder.audio.PlayService;
import com.zenrelix.voicerecorder.audio.RecordService;
import com.zenrelix.voicerecorder.behavior.SystemBarBehavior;
import com.zenrelix.voicerecorder.dropbox.ConvertDropboxToken;
import com.zenrelix.voicerecorder.dropbox.DropboxService;
import com.zenrelix.voicerecorder.files.FileListData;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.files.SyncProvider;
import com.zenrelix.voicerecorder.files.UpgradeMoveFilesService;
import com.zenrelix.voicerecorder.googledrive.GoogleDriveService;
import com.zenrelix.voicerecorder.premium.BillingManager;
import com.zenrelix.voicerecorder.process.FileSearchTask;
import com.zenrelix.voicerecorder.process.TaskRunner;
import com.zenrelix.voicerecorder.receivers.FinishBroadcastReceiver;
import com.zenrelix.voicerecorder.ui.PermissionsActivity;
import com.zenrelix.voicerecorder.ui.PlayerActivity;
import com.zenrelix.voicerecorder.ui.SettingsActivity;
import com.zenrelix.voicerecorder.ui.SpeechRecognizerActivity;
import com.zenrelix.voicerecorder.ui.adapters.TabOptionsFragmentAdapter;
import com.zenrelix.voicerecorder.ui.dialogs.AlertDialogFragment;
import com.zenrelix.voicerecorder.ui.dialogs.DefaultFilenameDialog;
import com.zenrelix.voicerecorder.ui.dialogs.ExitDialogActivity;
import com.zenrelix.voicerecorder.ui.dialogs.IFragmentAlertDialog;
import com.zenrelix.voicerecorder.ui.dialogs.IPermissionAlertDialog;
import com.zenrelix.voicerecorder.ui.fragments.IRecFragment;
import com.zenrelix.voicerecorder.ui.fragments.LoadFilesTaskFragment;
import com.zenrelix.voicerecorder.ui.fragments.LongpressMenuFragment;
import com.zenrelix.voicerecorder.ui.fragments.RecListFragment;
import com.zenrelix.voicerecorder.ui.fragments.RecordSettingsFragment;
import com.zenrelix.voicerecorder.ui.fragments.RecordingFragment;
import com.zenrelix.voicerecorder.ui.fragments.SyncSettingsFragment;
import com.zenrelix.voicerecorder.util.AdvertController;
import com.zenrelix.voicerecorder.util.AppRater;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.IPendingTask;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.MainAppData;
import com.zenrelix.voicerecorder.util.MessageHelper;
import com.zenrelix.voicerecorder.util.NotificationHandler;
import com.zenrelix.voicerecorder.util.NotificationHelper;
import com.zenrelix.voicerecorder.util.NotificationUtil;
import com.zenrelix.voicerecorder.util.Preferences;
import com.zenrelix.voicerecorder.wizard.WizardActivityNew;
import com.zenrelix.voicerecorder.worker.DropBoxWorker;
import com.tapadoo.alerter.Alerter;

import java.util.HashMap;

import pl.tajchert.nammu.Nammu;

/**
 * Besides being the launcher screen, the activity serves as the callback target for the long-press
 * menu, ViewPager page changes, pending-task status codes, drawer clicks, alert and permission
 * dialogs, and file loading.
 */
public class VoiceRecorderActivity extends AppCompatActivity implements LongpressMenuFragment.OnCompleteListener,
        ViewPager.OnPageChangeListener, IPendingTask,
        View.OnClickListener, IFragmentAlertDialog, IPermissionAlertDialog,
        LoadFilesTaskFragment.AsyncRequestFileLoadListener {
    private static final String TAG = "VoiceRecorderActivity";

    /**
     * Starts true, so a list counts as stale until onFilesLoaded clears it; other classes read and
     * set it through the static accessors below.
     */
    private static boolean sRefreshNeeded = true;
    /**
     * Static, so it outlives a single activity instance. While true, the next handleStatusUpdate
     * pops the current list's child back stack once and then clears it; onResume also clears it.
     */
    private static boolean sBackStackPending = false;
    private static int sLastFragmentIndex;
    private static int sLastStatus;
    /**
     * Passed to every FinishBroadcastReceiver this activity creates, and also used to post
     * deferred work such as ad loading, the permission check and the interstitial after the player
     * closes.
     */
    private final Handler notificationHandler = new NotificationHandler(this);
    private final Handler fallbackHandler = new NotificationHandler(this);
    /**
     * Settings screens opened by openSettings report back here, and onSettingsResult refreshes the
     * recording page's format label when the result is RESULT_OK.
     */
    ActivityResultLauncher settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);
    ActivityResultLauncher genericResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), VoiceRecorderActivity::onGenericResult);
    private DrawerLayout drawerLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabOptionsFragmentAdapter pagerAdapter;
    private FinishBroadcastReceiver finishReceiver;
    /**
     * Set only when storage directories exist in onCreate. Unlike finishReceiver it lives until
     * onDestroy, and the null check there depends on it staying null when that branch is skipped.
     */
    private FinishBroadcastReceiver backgroundReceiver = null;
    private BillingManager billingManager = null;
    private LinearLayout premiumButtonLayout = null;
    private TextView premiumStatusText = null;
    private TextView premiumHintText = null;
    private ImageView premiumIcon = null;
    /**
     * Index of the page last passed to onPageSelected; handleStatusUpdate uses it to find the list
     * that started an action.
     */
    private int currentPage = 0;
    /**
     * Saved in onSaveInstanceState under "tab_layout_strip_enabled" and read back in onCreate, so
     * tabs locked by an open child fragment stay locked across recreation.
     */
    private boolean tabStripEnabled = true;

    /**
     * Runs on a TaskRunner worker; it does not stop anything itself, it only calls
     * FileSearchTask.recoverLatestTempRecord.
     */
    private static void stopFileSearch() {
        FileSearchTask.recoverLatestTempRecord();
    }

    /**
     * Click handler for the recovered-file alert button labelled with R.string.recover_temp_file;
     * it hands the work to a TaskRunner so file access stays off the UI thread, then calls
     * Alerter.h(null).
     */
    private static void onStopSearchAction(View view) {
        new TaskRunner().execute(VoiceRecorderActivity::stopFileSearch);
        Alerter.h(null);
    }

    private static void startFileSearch() {
        FileSearchTask.deleteOldTempFiles();
    }

    /**
     * Click handler for the alert button labelled with R.string.stop; through startFileSearch it
     * runs FileSearchTask.deleteOldTempFiles on a TaskRunner.
     */
    private static void onStartSearchAction(View view) {
        new TaskRunner().execute(VoiceRecorderActivity::startFileSearch);
        Alerter.h(null);
    }

    /**
     * Result callback for genericResultLauncher; it reads the result code and acts on none of
     * them.
     */
    private static void onGenericResult(ActivityResult result) {
        result.getResultCode();
    }

    public static boolean isRefreshNeeded() {
        return sRefreshNeeded;
    }

    public static void setRefreshNeeded(boolean refreshNeeded) {
        VoiceRecorderActivity.sRefreshNeeded = refreshNeeded;
    }

    public static void setLastStatus(int lastStatus) {
        VoiceRecorderActivity.sLastStatus = lastStatus;
    }

    public static void setLastFragmentIndex(int lastFragmentIndex) {
        VoiceRecorderActivity.sLastFragmentIndex = lastFragmentIndex;
    }

    /**
     * Reacts to Consts.purchaseAction: it first refreshes the recording and list pages through
     * handlePremiumChange, then redraws the drawer premium views from the current billingManager
     * state.
     */
    private final BroadcastReceiver premiumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LogConfig.verboseEnabled) {
                Log.d(TAG, "Premium status change message received!");
            }
            VoiceRecorderActivity.handlePremiumChange(VoiceRecorderActivity.this);
            updatePremiumUi(billingManager.isPremium(), premiumStatusText);
        }
    };

    private static void handlePremiumChange(VoiceRecorderActivity activity) {
        activity.refreshRecordingFragments();
    }

    /**
     * Inserts a space before the last character of the app name and colours that last character
     * with R.color.primary. For a name "Abc", letterCount is 3, the text becomes "Ab c" and the
     * span 3..4 covers "c". The name must be non-empty, or substring gets a negative end.
     */
    private void setAppNameTitle(TextView titleView) {
        String name = getString(R.string.app_name);
        // make ending colored
        int letterCount = name.length();
        name = name.substring(0, letterCount - 1) + " " + name.substring(letterCount - 1);
        Spannable spannableTitle = new SpannableString( name );
        // letterCount is the old length, which after the added space is exactly the index of the
        // moved last character.
        spannableTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.primary)), letterCount, letterCount + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(spannableTitle, TextView.BufferType.SPANNABLE);
    }

    /**
     * Shows a long-lived Alerter banner naming the recovered file with two action buttons; the
     * first button is wired to onStopSearchAction and the second to onStartSearchAction, so the
     * labels and handler names do not match.
     */
    private void showRecoveredFileAlert(String file) {
        String stopString = getString(R.string.stop);
        String actionString = getString(R.string.recover_temp_file);
        String message = getString(R.string.recovered_temp_file, file);
        Alerter.f(this)
                .k(999000)
                .j(R.color.colorPrimary)
                .m(R.string.recovered_temp_file_title)
                .l(message)
                .e(actionString, 2131951617, VoiceRecorderActivity::onStopSearchAction)
                .e(stopString, 2131951617, VoiceRecorderActivity::onStartSearchAction)
                .n();
    }

    /**
     * Consts.purchaseRequestAction starts the same purchase flow as the positive answer of the
     * upgrade dialog.
     */
    private final BroadcastReceiver purchaseRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LogConfig.verboseEnabled) {
                Log.d(TAG, "purchaseRequestReceiver message received!");
            }
            onPositiveClicked();
        }
    };

    /**
     * Consts.audioPlayerClosedAction leads to an interstitial unless isStoredFlag is set; the 10
     * ms post runs it after the receiver returns, not inside onReceive.
     */
    private final BroadcastReceiver playerClosedReceiver = new BroadcastReceiver() {
        private void runShowInterstitial() {
            showInterstitial();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Player closed message received!");

            if (!MainAppData.getInstance().isStoredFlag()) {
                notificationHandler.postDelayed(this::runShowInterstitial, 10);
            }
        }
    };

    /**
     * Checks permissions in a fixed order and stops at the first one that fails, then opens
     * PermissionsActivity once with request code 10121. On Android 13 and later it checks
     * RECORD_AUDIO, POST_NOTIFICATIONS, READ_PHONE_STATE and overlay permission. On older versions
     * it checks WRITE_EXTERNAL_STORAGE instead of notifications. onActivityResult has no case for
     * 10121, so the result lands in the default branch.
     */
    private void requestPermissions() {
        int sdk = Build.VERSION.SDK_INT;
        // The Nammu.a calls below depend on this call with the activity being made first.
        Nammu.a.f(this);
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            boolean needToTakePermissions = false;
            if (!Nammu.a.c(Manifest.permission.RECORD_AUDIO)) {
                needToTakePermissions = true;
            } else if (!Nammu.a.c(Manifest.permission.POST_NOTIFICATIONS)) {
                needToTakePermissions = true;
            } else if (!Nammu.a.c(Manifest.permission.READ_PHONE_STATE)) {
                needToTakePermissions = true;
            } else if (sdk >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
                needToTakePermissions = true;
            }

            if (needToTakePermissions) {
                startActivityForResult(new Intent(this, PermissionsActivity.class), 10121);
            }
        } else {
            boolean needToTakePermissions = false;
            if (!Nammu.a.c(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                needToTakePermissions = true;
            } else if (!Nammu.a.c(Manifest.permission.RECORD_AUDIO)) {
                needToTakePermissions = true;
            } else if (!Nammu.a.c(Manifest.permission.READ_PHONE_STATE)) {
                needToTakePermissions = true;
            } else if (sdk >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
                needToTakePermissions = true;
            }

            if (needToTakePermissions) {
                startActivityForResult(new Intent(this, PermissionsActivity.class), 10121);
            }
        }
    }

    /**
     * Does nothing unless isStoredFlag is set. In that case it clears the shared interstitial,
     * removes the ad from page 0 and makes page 1 reload its directory view.
     */
    private void refreshRecordingFragments() {
        // refresh fragment to remove ads
        if (MainAppData.getInstance().isStoredFlag()) {
            AdvertController.setInterstitialAd(null);
            // instantiateItem returns the page fragment already held by the adapter, or creates
            // it, so this works even when page 0 is not on screen.
            RecordingFragment recordingFragment = (RecordingFragment) pagerAdapter.instantiateItem(viewPager, 0);
            if (recordingFragment != null) {
                recordingFragment.removeAd();
            }

            RecListFragment listFragment = pagerAdapter.getRecListFragment(viewPager, 1);
            if (listFragment != null) {
                listFragment.onDirLoaded();
            }
        }
    }

    /**
     * On a first install, all three upgrade flags are marked done so no migration runs. On later
     * starts, the migration service is enqueued only when all three flags are still false. If any
     * one of them is true, nothing is enqueued.
     */
    private void handleUpgradeState() {
        if (MainAppData.getInstance().isFirstTime()) {
            MainAppData.getInstance().setFirstTime(false);
            Preferences.setMoveFileUpgraded(true);
            Preferences.setCreateDbEntitiesUpgraded(true);
            Preferences.setTotalFileNumberUpgraded(true);
        } else {
            if (!Preferences.isMoveFileUpgraded()
                    && !Preferences.isCreateDbEntitiesUpgraded()
                    && !Preferences.isTotalFileNumberUpgraded()) {
                UpgradeMoveFilesService.enqueueUpgrade(App.getInstance());
            }
        }
    }

    /**
     * Applies one status code from the long-press menu or the back and page handlers to the lists.
     * adapterPos is the item index in a list, and type is used both as a page index for
     * getRecListFragment and as the FileListData type. Any exception, including a missing page
     * fragment, is swallowed, so a failed update leaves the list unchanged without a log entry.
     */
    private void handleStatusUpdate(int status, int adapterPos, int type, String fileName, String note) {
        try {
            RecListFragment fragment = pagerAdapter.getRecListFragment(viewPager, currentPage);
            if (fragment != null) {
                // The pending pop is applied to the current page's child fragments before any code
                // is handled; callers pass all zeros just to flush it.
                if (sBackStackPending) {
                    fragment.getChildFragmentManager().popBackStack();
                    sBackStackPending = false;
                }
                // A moved file leaves the current list and appears in the other list page, which
                // reloads its folders. The other page is found with anotherPage.
                if (status == Consts.fileMovedCode) {
                    // update recording list
                    FileListData.setLoaded(type, true);
                    // Page 1 pairs with page 2, and every other page, page 0 included, maps to
                    // page 1. For example, currentPage 2 gives anotherPage 1.
                    final int anotherPage = (currentPage == 1) ? 2 : 1;
                    RecListFragment otherFragment = pagerAdapter.getRecListFragment(viewPager, anotherPage);
                    fragment.removeItemAt(adapterPos);
                    otherFragment.refreshFolders(false);
                } else if (status == Consts.uploadStartedCode) {
                    RecListFragment otherFragment = pagerAdapter.getRecListFragment(viewPager, type);
                    // Sync status 1 marks an upload as started; the sync-done code below sets 2.
                    otherFragment.setSyncStatus(adapterPos, 1);
                    Log.e(TAG, "Setting status to 1");
                } else if (status == Consts.fileDeletedCode) {
                    RecListFragment otherFragment = pagerAdapter.getRecListFragment(viewPager, type);
                    otherFragment.removeItemAt(adapterPos);
                    FileListData.setLoaded(type, true);
                } else if (status == Consts.renameStartedCode) {
                    RecListFragment otherFragment = pagerAdapter.getRecListFragment(viewPager, type);
                    otherFragment.setSyncStatus(adapterPos, 2);
                    Log.e(TAG, "Setting status to 2");
                } else if (status == Consts.backupFoundCode) {
                    RecListFragment otherFragment = pagerAdapter.getRecListFragment(viewPager, type);
                    otherFragment.renameItem(adapterPos, fileName);
                } else if (status == Consts.restoreCompleteCode) {
                    RecListFragment otherFragment = pagerAdapter.getRecListFragment(viewPager, type);
                    otherFragment.updateNote(adapterPos, note);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Ad loading is skipped when isStoredFlag is set. Only NativeAdsTimeout.isPageAdExpired
     * decides whether list ads are loaded; the isNativeAdExpired result is not used.
     */
    private void loadAds() {
        if (!MainAppData.getInstance().isStoredFlag()) {
            getApplicationContext();
            NativeAdsTimeout.isNativeAdExpired();
            if (NativeAdsTimeout.isPageAdExpired()) {
                Log.d(TAG, "Load Google list ads called");
                GoogleNativeListAds.getInstance().loadAdsIfNeeded();
            }
        }
    }

    /**
     * Only RESULT_OK refreshes the recording page's format text. Any error while finding or
     * updating the fragment is logged and ignored.
     */
    private void onSettingsResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // refresh labels
            try {
                RecordingFragment fragment = pagerAdapter.getRecordingFragment(viewPager);
                if (fragment != null) {
                    fragment.updateFormatText();
                }
            } catch (Throwable th) {
                Log.e(TAG, "", th);
            }
        }
    }

    /**
     * Called once per fresh start, posted from onCreate.
     */
    private void rateApp() {
        AppRater.onAppStarted(this);

    }

    private void checkPermissions() {
        requestPermissions();
    }

    /**
     * The only button of the storage error dialog: it closes the dialog and finishes the activity.
     */
    private void onExitDialogNeutral(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    /**
     * Defers loadAds to the notificationHandler queue, so onResume returns before ad work starts.
     */
    private void scheduleAdLoad() {
        notificationHandler.post(this::loadAds);
    }

    /**
     * Opens a mail chooser addressed to support, with device and app info in the body
     */
    private void sendSupportMail() {
        // Any failure while building or starting the chooser is logged instead of thrown.
        try {
            PackageInfo pInfo = null;

            // If the package lookup fails, pInfo stays null and the body simply leaves out the app
            // version line.
            try {
                Context context = getApplication();
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "getPackageInfo", e);
            }

            // The body lists app label, device model, OS release with SDK level and, when known,
            // version name with UI language, followed by a blank line for the user's text.
            String body = "";

            body += "App: VoiceX";
            body += "\nModel :" + Build.MODEL;
            body += "\nOSVer: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";

            if (pInfo != null) {
                String language = getResources().getConfiguration().locale.getLanguage();
                body += "\nAppVer: " + pInfo.versionName + " (" + language + ")" ;
            }
            body += "\n\n";

            Intent mailIntent2 = new Intent(Intent.ACTION_SENDTO);
            mailIntent2.setData(Uri.parse("mailto:"));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            // The ACTION_SENDTO selector with a bare mailto URI limits the chooser to mail apps,
            // while the ACTION_SEND extras carry recipient, subject and body.
            sendIntent.setSelector(mailIntent2);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email_using)));

        } catch (Exception e) {
            Log.e(TAG, "sendMail", e);
        }
    }

    /**
     * Asks the shared interstitial to load if needed, passing isStoredFlag so the ad object can
     * decide whether to load at all; it does not show anything itself.
     */
    private void showInterstitialAd() {
        Context context = this;

        CalldoradoInterstitialAd ad = CalldoradoInterstitialAd.getInstance();
        ad.loadIfNeeded(this, MainAppData.getInstance().isStoredFlag());
    }

    /**
     * Shown when the recordings or favorites directory cannot be resolved.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.media_not_mounted));
        // Not cancelable, so back or an outside touch cannot dismiss it; the Exit button is the
        // only way out.
        builder.setCancelable(false);
        builder.setNeutralButton(getString(R.string.exit), this::onExitDialogNeutral);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Passes a map that sets both the EULA and PRIVACY_POLICY conditions to true to Calldorado.a,
     * then calls Calldorado.k, in that order, on the application instance.
     */
    private void initCalldorado() {
        App application = App.getInstance();

        HashMap<Calldorado.Condition, Boolean> conditions = new HashMap<>();
        conditions.put(Calldorado.Condition.EULA, true);
        conditions.put(Calldorado.Condition.PRIVACY_POLICY, true);
        Calldorado.a(application, conditions);

        Calldorado.k(application);
    }

    /**
     * Locks or unlocks tab switching while a child fragment covers the pager. The flag is stored
     * only when tabLayout exists. The tab strip is taken as the TabLayout's first child, and each
     * tab view's clickable state is set to match.
     */
    private void setTabStripEnabled(boolean enabled) {
        if (tabLayout != null) {
            tabStripEnabled = enabled;
            LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
            tabStrip.setEnabled(enabled);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setClickable(enabled);
            }
        }
    }

    /**
     * The two states are mirror images: premium hides the hint and upgrade button, shows the icon
     * and disables the status text; non-premium does the reverse. The premium views must already
     * be bound from the drawer header in onCreate.
     */
    public void updatePremiumUi(boolean premium, TextView premiumStatus) {
        if (premium) {
            premiumStatus.setText(R.string.app_is_premium);
            premiumHintText.setVisibility(View.GONE);
            premiumStatus.setEnabled(false);
            premiumIcon.setVisibility(View.VISIBLE);
            premiumButtonLayout.setVisibility(View.GONE);
        } else {
            premiumStatus.setText(R.string.premium_status);
            premiumHintText.setVisibility(View.VISIBLE);
            premiumStatus.setEnabled(true);
            premiumIcon.setVisibility(View.GONE);
            premiumButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Broadcast from FinishReceiver when file change synchronization is complete
     *
     * @param status   status of operation
     * @param position list adapter position
     * @param type     another fragment id
     */
    @Override
    public void onTaskUpdate(int status, int position, int type) {

        try {

            // Codes 1 and 3 reload list pages 1 and 2, and code 2 marks the row at position on
            // page type with sync status 2.
            if (status == 1) {
                refreshFragmentFromService(1);
            } else if (status == 2) {
                RecListFragment fragment = pagerAdapter.getRecListFragment(viewPager, type);
                fragment.setSyncStatus(position, 2);
            } else if (status == 3) {
                refreshFragmentFromService(2);
            } else if (status == Consts.restoreProgressCode) {
                // Create native ads list, refresh native ads in fragments
                RecListFragment fragment = pagerAdapter.getRecListFragment(viewPager, 1);

                // The list is rebuilt first when it has no adapter or already contains ads, so
                // insertNativeAds then runs on a list without ads.
                if ((fragment.adapter == null) || fragment.adapter.areAdsInserted()) {
                    fragment.onDirLoaded();
                }
                fragment.adapter.insertNativeAds(1);
            } else if (status == Consts.syncStatusCode) {
            } else if (status == Consts.syncPlusStatusCode) {
                // Refresh both fragments
                refreshFragmentFromService(1);
                refreshFragmentFromService(2);
            } else if (status == Consts.syncPlusResetCode) {
                // Only a toast is shown for this code; no list is changed.
                MessageHelper.showToast(R.string.insufficient_storage);
            }

            Log.i(TAG, "Pending task broadcast received, position:" + position + "index:" + type + "status:" + status);
        } catch (Exception e) {
            Log.e(TAG, "onPendingTaskStatus", e);
        }
    }

    /**
     * Called when file loading for page index finishes: that list redraws, and sRefreshNeeded is
     * cleared for everyone who reads it.
     */
    @Override
    public void onFilesLoaded(boolean success, int index) {
        RecListFragment fragment = pagerAdapter.getRecListFragment(viewPager, index);
        fragment.onDirLoaded();
        sRefreshNeeded = false;
    }

    /**
     * Refusing the permission flow closes the main screen.
     */
    @Override
    public void onPermissionCancelled() {
        finish();
    }

    /**
     * Reloads the folders of list page fragmentType; a missing fragment or other failure is
     * logged, not thrown.
     */
    public void refreshFragmentFromService(int fragmentType) {
        try {
            RecListFragment fragment = pagerAdapter.getRecListFragment(viewPager, fragmentType);
            fragment.refreshFolders(true);
            Log.i(TAG, "Refresh all from Service");
        } catch (Exception e) {
            Log.e(TAG, "RefreshFromService", e);
        }
    }

    /**
     * Code 801 is the exit dialog started from onBackPressed, and RESULT_OK there closes the app
     * screen. Code 6661 is passed on to page 1 only when that page is a RecListFragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 801:
                try {
                    if (resultCode == RESULT_OK) {
                        finish();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception in onActivityResult", e);
                }
                break;
            case 6661:
                try {
                    if (resultCode == RESULT_OK) {
                        Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 1);
                        if (fragment != null && (fragment instanceof RecListFragment)) {
                            fragment.onActivityResult(requestCode, resultCode, data);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception in onActivityResult", e);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Back handling goes in priority order, with at most one step per press: close the drawer,
     * dismiss an Alerter shown through Alerter.g when Alerter.i is true, stop or close the player,
     * pop child list fragments, and only then ask to exit through ExitDialogActivity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
            return;
        }

        if (Alerter.i()) {
            Alerter.g();
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // An attached "play_fragment" triggers an interstitial before the player branches below
        // run.
        Fragment playerFragment = fragmentManager.findFragmentByTag("play_fragment");
        if (playerFragment != null && playerFragment.isAdded()) {
            showInterstitial();
        }

        // While audio is playing or paused, back sends PlayService action 3 and closes any shown
        // PlayerActivity instead of leaving the screen.
        if (PlayService.isPlaying() || PlayService.isPaused()) {
            PlayService.startWithProgress(3, "", -1);

            /* If the player is currently displayed, finish that */
            PlayerActivity.finishCurrent();

        } else if ((playerFragment != null) && (playerFragment.isAdded())) {
            PlayerActivity.finishCurrent();

        } else {
            // Notification 999 is cleared here only when nothing is playing.
            if (!PlayService.isPlaying()) {
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
                notificationManager.cancel(999);
            }

            if (sBackStackPending) {
                handleStatusUpdate(0, 0, 0, null, null);
            } else {
                // An IRecFragment in fragment_container means a child list is open, so back clears
                // the whole back stack and unlocks the tabs instead of offering to exit.
                Fragment recListFragment = fragmentManager.findFragmentById(R.id.fragment_container);

                if (recListFragment != null && (recListFragment instanceof IRecFragment)) {
                    fragmentManager.popBackStack(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    setTabStripEnabled(true);

                } else {
                    // Launch failures are swallowed, so the press then does nothing.
                    Intent exitIntent = new Intent(this, ExitDialogActivity.class);
                    try {
                        startActivityForResult(exitIntent, 801);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Dispatches drawer and toolbar clicks by view id. All entries except the drawer button and
     * the Calldorado entry close the drawer afterwards.
     */
    @Override
    public void onClick(View v) {
        // showFragment(null) pops every child fragment, stops playback and unlocks tabs, returning
        // to the main pager.
        if (v.getId() == R.id.transcriptions_layout) {
            showFragment(null);
            drawerLayout.closeDrawers();

        } else if (v.getId() == R.id.settings_layout) {
            openSettings(RecordSettingsFragment.class);
            drawerLayout.closeDrawers();

        } else if (v.getId() == R.id.drawer_button) {
            drawerLayout.openDrawer(GravityCompat.START);

        } else if (v.getId() == R.id.upgrade_layout) {
            // The dialog's positive answer reaches onPositiveClicked, which starts the purchase
            // flow.
            AlertDialogFragment askDialog = AlertDialogFragment.newInstance(R.string.premium_status, R.string.want_to_upgrade, 0);
            askDialog.show(getSupportFragmentManager(), "question");
            drawerLayout.closeDrawers();

        } else if (v.getId() == R.id.cloud_layout) {
            openSettings(SyncSettingsFragment.class);
            drawerLayout.closeDrawers();

        } else if (v.getId() == R.id.recommend_app_layout) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommend_subject));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_text));
            Intent intent = Intent.createChooser(sharingIntent, getString(R.string.share_using));
            // The chooser gets FLAG_ACTIVITY_NEW_TASK before startActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            drawerLayout.closeDrawers();

        } else if (v.getId() == R.id.calldorado_layout) {
            Calldorado.c(this);

        } else if (v.getId() == R.id.filename_layout) {
            DefaultFilenameDialog dialog = DefaultFilenameDialog.newInstance();
            dialog.show(getSupportFragmentManager(), "DefaultFilenameDialog");
            drawerLayout.closeDrawers();
        } else if (v.getId() == R.id.speech_recognizer_layout) {
            Intent showIntent = new Intent(this, SpeechRecognizerActivity.class);
            startActivity(showIntent);
            drawerLayout.closeDrawers();
        } else if (v.getId() == R.id.feedback_txt) {
            sendSupportMail();
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: the night mode is set before super.onCreate so the first layout uses it, and
     * an unfinished wizard ends this activity before any view or receiver is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        super.onCreate(savedInstanceState);
        if (!MainAppData.getInstance().isWizardFinished(this)) {
            startActivity(new Intent(this, WizardActivityNew.class));
            finish();
            return;
        }
        // The activity always runs in portrait, so configuration changes from rotation are not
        // expected here.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_voice_recorder);

        NotificationHelper notificationHelper = NotificationHelper.create(this);
        // Create all channels
        notificationHelper.createAllChannels();

        boolean firstRun = false;
        SystemBarBehavior systemBarBehavior = new SystemBarBehavior(this);
        systemBarBehavior.setEnabled(Boolean.TRUE);
        systemBarBehavior.setAppBar((AppBarLayout) findViewById(R.id.appbar));
        systemBarBehavior.apply();

        // A null bundle means a fresh start rather than recreation. Only then is the rate prompt
        // posted and billing initialised with firstRun true.
        if (savedInstanceState == null) {
            firstRun = true;
        }

        if (savedInstanceState == null) {
            new Handler().post(() -> {
                rateApp();
            });
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        String allRecordings = FileUtil.getAllRecordingsDirectory();
        String favorites = FileUtil.getFavoritesDirectory();

        // Both storage directories must resolve before the pager, drawer and billing are set up.
        // If either is null, only the error dialog is shown, and the code after this if/else still
        // runs.
        if ((allRecordings != null) && (favorites != null)) {
            handleUpgradeState();
            // all ok, go on
            viewPager = (ViewPager) findViewById(R.id.pager);
            if (viewPager != null) {
                pagerAdapter = new TabOptionsFragmentAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                // With three pages and a limit of 2, every page stays alive, so handlers can reach
                // list pages that are not on screen.
                viewPager.setOffscreenPageLimit(2);
                viewPager.setOnPageChangeListener(this);
            }

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            if (tabLayout != null) {
                // The tabs get custom views by position, which assumes the adapter supplies at
                // least three pages.
                tabLayout.setupWithViewPager(viewPager);
                View recorderLayout = getLayoutInflater().inflate(R.layout.tabitem_recorder_icon, null);
                View recListLayout = getLayoutInflater().inflate(R.layout.tabitem_all_recordings_icon, null);
                View favRecListLayout = getLayoutInflater().inflate(R.layout.tabitem_favorites_icon, null);
                tabLayout.getTabAt(0).setCustomView(recorderLayout);
                tabLayout.getTabAt(1).setCustomView(recListLayout);
                tabLayout.getTabAt(2).setCustomView(favRecListLayout);

                // A restored bundle may carry a locked tab strip; a missing key defaults to
                // unlocked.
                if (savedInstanceState != null) {
                    tabStripEnabled = savedInstanceState.getBoolean("tab_layout_strip_enabled", true);
                }
                setTabStripEnabled(tabStripEnabled);
            }

            // ViewPager does not report the initial page through the listener, so it is selected
            // by hand to set currentPage and flush any pending back-stack pop.
            onPageSelected(0);

            // These receivers are registered on each creation, on the application-wide
            // LocalBroadcastManager. They are unregistered in onDestroy, so unlike finishReceiver
            // they keep receiving while the activity is paused.
            FinishBroadcastReceiver receiver = backgroundReceiver = new FinishBroadcastReceiver(notificationHandler);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            broadcastManager.registerReceiver(receiver, new IntentFilter(Consts.syncFileChangedAction));
            broadcastManager.registerReceiver(receiver, new IntentFilter(Consts.nativeAdsListAction));
            broadcastManager.registerReceiver(receiver, new IntentFilter(Consts.dbEntitiesCreatedAction));
            broadcastManager.registerReceiver(receiver, new IntentFilter(Consts.uploadFailedAction));

            // navigation drawer initialization
            NavigationView navigationView = (NavigationView) findViewById(R.id.side_nav_view);
            // The premium views and drawer entries are bound only when the navigation view has a
            // header; updatePremiumUi below depends on them.
            if (navigationView.getHeaderCount() > 0) {
                View header = navigationView.getHeaderView(0);

                LinearLayout drawerHeaderLayout = (LinearLayout) header.findViewById(R.id.drawer_header_layout);

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

                // The real display height in pixels is passed along with the header layout for
                // status bar sizing.
                SystemBarBehavior.setStatusBarHeight(metrics.heightPixels, drawerHeaderLayout);

                TextView appName = header.findViewById(R.id.header_text_name);
                setAppNameTitle(appName);

                LinearLayout transcriptionsLayout = (LinearLayout) header.findViewById(R.id.transcriptions_layout);
                premiumButtonLayout = (LinearLayout) header.findViewById(R.id.upgrade_layout);
                premiumStatusText = (TextView) header.findViewById(R.id.premium_status);
                premiumHintText = (TextView) header.findViewById(R.id.premium_hint);
                premiumIcon = (ImageView) header.findViewById(R.id.premium_icon);
                LinearLayout settingsLayout = (LinearLayout) header.findViewById(R.id.settings_layout);
                LinearLayout cloudLayout = (LinearLayout) header.findViewById(R.id.cloud_layout);
                LinearLayout calldoradoLayout = (LinearLayout) header.findViewById(R.id.calldorado_layout);
                LinearLayout recommendApp = (LinearLayout) header.findViewById(R.id.recommend_app_layout);
                LinearLayout filenameLayout = (LinearLayout) header.findViewById(R.id.filename_layout);
                LinearLayout speechRecognizer = (LinearLayout) header.findViewById(R.id.speech_recognizer_layout);
                LinearLayout feedback = (LinearLayout) header.findViewById(R.id.feedback_txt);
                calldoradoLayout.setOnClickListener(this);
                transcriptionsLayout.setOnClickListener(this);
                premiumButtonLayout.setOnClickListener(this);
                settingsLayout.setOnClickListener(this);
                cloudLayout.setOnClickListener(this);
                recommendApp.setOnClickListener(this);
                filenameLayout.setOnClickListener(this);
                speechRecognizer.setOnClickListener(this);
                feedback.setOnClickListener(this);
            }
            final ImageView drawerButton = (ImageView) findViewById(R.id.drawer_button);
            drawerButton.setOnClickListener(this);

            billingManager = BillingManager.getInstance();
            updatePremiumUi(billingManager.isPremium(), premiumStatusText);

            // The premium UI is drawn from the cached state before init, and the purchase receiver
            // later redraws it when the state changes.
            billingManager.init(this, firstRun);

        } else {
            // The missing directory is logged as a message and recorded as an exception before the
            // dialog opens.
            Log.d(TAG, "crash logging");
            Crashlytics.logMessage("media not mounted");
            Crashlytics.recordException(new RuntimeException("MediaNotMountedException"));

            showErrorDialog();
        }

        // connect already existing Dropbox connections
        if (SyncProvider.DROPBOX.toString().equalsIgnoreCase(Preferences.getSelectedSyncProvider())) {
            // A saved Dropbox choice, matched case-insensitively, counts as linked. On the first
            // start after that the legacy tokens are migrated and no upload is started; later
            // starts enqueue uploads, through DropboxService up to API 30 and through
            // DropBoxWorker from API 31 on.
            Preferences.setDropboxLinked(true);

            if (!Preferences.isDropboxTokenConverted()) {
                // token convert
                ConvertDropboxToken.migrateLegacyTokens();
                Preferences.setDropboxTokenConverted(true);
            } else {
                if (Build.VERSION.SDK_INT <= 30) {

                    DropboxService.enqueueUpload(this);
                } else {
                    DropBoxWorker.enqueueUpload(getApplicationContext());
                }
            }
        }

        // A token error flag is consumed once: it is cleared, then shown as notification 10000
        // and, when the coordinator view exists, as a long snackbar.
        if (Preferences.isDropboxTokenError()) {
            Preferences.setDropboxTokenError(false);

            NotificationUtil.showNotification(10000, getResources().getString(R.string.dropbox_notif_err));
            View coordinatorLayout = findViewById(R.id.MainCoordinatorLayout);
            if (coordinatorLayout != null) {
                Snackbar snackbar;
                snackbar = Snackbar.make(coordinatorLayout, R.string.dropbox_notif_err, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }

        // Runs once: clearing the three stored Drive folder ids removes them, since putString with
        // null removes a key. A connected Drive is disconnected with notification 20000 and a
        // toast. The Drive service starts only on later launches while still connected.
        if (MainAppData.getInstance().isGdriveRestApiFirstTime(this)) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("PREF_VOICE_X_FOLDER_DRIVE_ID", null);
            editor.putString("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", null);
            editor.putString("PREF_FAVORITES_FOLDER_DRIVE_ID", null);

            editor.apply();

            if (Preferences.isDriveConnected()) {
                Preferences.setDriveConnected(false);

                NotificationUtil.showNotification(20000, getResources().getString(R.string.google_drive_err));

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.google_drive_err), Toast.LENGTH_LONG).show();
            }

            MainAppData.getInstance().markGdriveRestApiNotFirstTime(this);
        } else if (Preferences.isDriveConnected()) {
            GoogleDriveService.startGoogleDriveService(this);
        }

        // The permission check is posted rather than called, so it runs after onCreate returns.
        notificationHandler.post(this::checkPermissions);
        LocalBroadcastManager.getInstance(this).registerReceiver(premiumReceiver, new IntentFilter(Consts.purchaseAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseRequestReceiver, new IntentFilter(Consts.purchaseRequestAction));

        initCalldorado();

        LocalBroadcastManager.getInstance(this).registerReceiver(playerClosedReceiver, new IntentFilter(Consts.audioPlayerClosedAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(oldFileReceiver, new IntentFilter(Consts.oldFileAction));
        // The oldFileAction receiver is registered just before the file search starts on a
        // TaskRunner.
        new TaskRunner().execute(new FileSearchTask());
    }

    /**
     * Shows the recovered-file alert for the "file" extra of Consts.oldFileAction; a broadcast
     * without that extra is ignored.
     */
    private final BroadcastReceiver oldFileReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (LogConfig.verboseEnabled) {
                Log.d(TAG, "oldFileReceiver message received!");
            }
            String file = intent.getStringExtra("file");
            if (file != null) {
                showRecoveredFileAlert(file);
            }
        }
    };

    @Override
    public void onDestroy() {
        // The billing connection is ended before super.onDestroy. The four receivers registered in
        // onCreate are then unregistered, and the background FinishBroadcastReceiver too, if any.
        BillingManager.getInstance().endConnection();
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(premiumReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseRequestReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerClosedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(oldFileReceiver);
        // The null check covers starts where the storage check failed and backgroundReceiver was
        // never created.
        if (backgroundReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(backgroundReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Any pending child back-stack pop is flushed before the new page index is stored, so the pop
     * applies to the page being left.
     */
    @Override
    public void onPageSelected(int position) {
        if (sBackStackPending) {
            handleStatusUpdate(0, 0, 0, null, null);
        }
        currentPage = position;
    }

    /**
     * Paired with the registration in onResume; finishReceiver stops getting status broadcasts
     * while the activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * An exception from super.onResume is swallowed so the receiver and notification setup below
     * still run.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
        }

        // A new receiver is made on each resume, so onPause always unregisters the instance
        // registered here.
        finishReceiver = new FinishBroadcastReceiver(notificationHandler);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.registerReceiver(finishReceiver, new IntentFilter(Consts.syncFileChangedAction));

        broadcastManager.registerReceiver(finishReceiver, new IntentFilter(Consts.nativeAdsListAction));

        broadcastManager.registerReceiver(finishReceiver, new IntentFilter(Consts.dbEntitiesCreatedAction));
        broadcastManager.registerReceiver(finishReceiver, new IntentFilter(Consts.uploadFailedAction));

        if (sBackStackPending) {
            sBackStackPending = false;
        }

        // While an ad is pending, the recording and playback notifications are left alone.
        // Otherwise each active and playing or paused state shows its notification again.
        if (!AdvertController.adPending) {
            if (MainAppData.getInstance().isActive()) {
                if (MainAppData.getInstance().isMicActive()) {
                    RecordService.showRecordingNotification();
                }

                if (MainAppData.getInstance().isRecordingPaused()) {
                    // send actual status to notification
                    RecordService.showPausedNotification();
                }
            }

            if (MainAppData.getInstance().isPlayServiceActive()) {
                if (MainAppData.getInstance().isPlaying()) {
                    PlayService.showPlayingNotification();
                }

                if (MainAppData.getInstance().isPlaybackPaused()) {
                    // send actual status to notification
                    PlayService.showPausedNotification();
                }
            }
        }

        // Ads are refreshed on every resume unless isStoredFlag is set: list ads load through the
        // handler and the interstitial is loaded if needed.
        if (!MainAppData.getInstance().isStoredFlag()) {
            scheduleAdLoad();
            showInterstitialAd();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Restored in onCreate so a locked tab strip survives recreation.
        savedInstanceState.putBoolean("tab_layout_strip_enabled", tabStripEnabled);
    }

    @Override
    public void onStop() {
        super.onStop();

        // getting the notification manager
        NotificationManager nMgr = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

        // Notification 666 is cleared only once RecordService reports it has stopped.
        if (RecordService.isStopped()) {
            nMgr.cancel(666);
        }

        if (!PlayService.isPlaying()) {
            // cancel play notification if playing stopped
            nMgr.cancel(999);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * IFragmentAlertDialog positive answer; purchaseRequestReceiver calls it too. billingManager
     * is assigned only after the storage check passes in onCreate.
     */
    @Override
    public void onPositiveClicked() {
        billingManager.launchPurchaseFlow(this);
    }

    /**
     * Shows the shared interstitial directly; unlike showInterstitialAd it does not check
     * isStoredFlag.
     */
    public void showInterstitial() {
        Log.d(TAG, "Show Interstitial AD called");
        CalldoradoInterstitialAd ad = CalldoradoInterstitialAd.getInstance();
        ad.showAd(this);
    }

    /**
     * SettingsActivity receives the fragment's class name under "fragment_class", and the result
     * returns through settingsLauncher.
     */
    public void openSettings(Class fragmentClass) {
        Intent settingsStart = new Intent(this, SettingsActivity.class);

        settingsStart.putExtra("fragment_class", fragmentClass.getName());
        settingsLauncher.launch(settingsStart);
    }

    /**
     * LongpressMenuFragment reports results here, and they are routed unchanged into
     * handleStatusUpdate.
     */
    @Override
    public void onActionComplete(int status, int adapterPos, int type, String fileName, String note) {
        handleStatusUpdate(status, adapterPos, type, fileName, note);
    }

    /**
     * Puts a child fragment over the pager, or with null removes all child fragments. The tabs are
     * unlocked only on the null path and locked whenever a fragment is given.
     */
    public void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment lastFragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // On the null path, playback that is running or paused is sent action 3 before the stack
        // is cleared.
        if (fragment == null) {
            if (PlayService.isPlaying() || PlayService.isPaused()) {
                PlayService.startWithProgress(3, "", -1);
            }

            fragmentManager.popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            setTabStripEnabled(true);

        } else {
            // When the new fragment is an IRecFragment that accepts the current one, no
            // transaction is made and the existing fragment stays in place.
            boolean animate = !(fragment instanceof IRecFragment && ((IRecFragment) fragment).accepts(lastFragment));
            if (animate) {
                // A previous IRecFragment is popped first, so the replacement does not pile up on
                // the back stack behind it.
                if (lastFragment instanceof IRecFragment) {
                    fragmentManager.popBackStack(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack("firstlevel");
                // commitAllowingStateLoss avoids an exception if the state was already saved, at
                // the cost of losing this transaction if the activity is later restored.
                transaction.commitAllowingStateLoss();
            }

            setTabStripEnabled(false);
        }
    }

    @Override
    public void onNegativeClicked() {
    }

    /**
     * Confirming the permission dialog runs the whole ordered check again, which opens
     * PermissionsActivity if anything is still missing.
     */
    @Override
    public void onPermissionConfirmed() {
        requestPermissions();
    }
}
