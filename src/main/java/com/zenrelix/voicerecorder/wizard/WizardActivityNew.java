/*
 * Runs a three-page onboarding flow in a pager that only the nav button moves. Page 0 advances,
 * page 1 runs requestPermissions, which leads to permission dialogs or the overlay settings
 * screen, and page 2 opens the main screen. The fields currentPosition, showEndPage and
 * overlayCheckRunning tie the steps together. A polling timer watches the overlay setting and,
 * once it is granted, brings this activity back to the front so that onResume jumps to page 2.
 * Finishing stores the wizard-finished flag, starts reporting and replaces the task with
 * VoiceRecorderActivity.
 */
package com.zenrelix.voicerecorder.wizard;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.calldorado.Calldorado;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.VoiceRecorderActivity;
import com.zenrelix.voicerecorder.behavior.SystemBarBehavior;
import com.zenrelix.voicerecorder.ui.OnboardingProgressTracker;
import com.zenrelix.voicerecorder.ui.dialogs.PermissionDialogSimple;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.MainAppData;
import com.zenrelix.voicerecorder.util.NotificationHelper;
import com.zenrelix.voicerecorder.worker.ReportingWorker;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.HashMap;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

import timber.log.Timber;

public class WizardActivityNew extends AppCompatActivity implements WizardListener, IPermissionAlertDialog, IPendingTask {

    private static String TAG = "WizardActivity";
    ViewPager2 viewPager;
    WizardPageAdapter pageAdapter;
    ImageButton navButton;
    TextView titleText;
    TextView subtitleText;
    TextView bodyText;
    TextView pageText;
    /**
     * Holds this activity only weakly; onPendingResult ignores whatever it delivers.
     */
    private final Handler notificationHandler = new NotificationHandler(this);
    private OnboardingProgressTracker progressTracker;
    /**
     * Index of the shown page, from 0 to 2. It is written by the page callback and by the button
     * on page 0, and read by the button and by updatePageViews.
     */
    private int currentPosition = 0;
    /**
     * Bound to the thread that builds the activity; completeWizard posts openMainScreen through
     * it.
     */
    private final Handler handler = new Handler();
    private boolean wizardFinished = false;
    /**
     * Set by showWizardEnd. While true, each onResume moves the pager to page 2, and nothing in
     * this class clears it.
     */
    private boolean showEndPage = false;
    /**
     * Stops checkOverlayPermission from starting a second timer. Clearing it also makes a running
     * timer cancel itself on its next tick.
     */
    private boolean overlayCheckRunning = false;
    private boolean overlayChecked = false;
    private boolean overlayNeedsRetry = false;

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The id check ignores any view other than the nav button.
            if(view.getId() == R.id.wizard_nav_button) {
                onButton3Clicked();
            }
        }
    };

    private void onButton3Clicked() {
        Timber.d("button3Clicked() - currentPosition: %d", currentPosition);
        // The pager ignores swipes, so this is the only place page 0 moves forward. Page 1 stays
        // until the overlay poll brings up page 2 through onResume.
        if(currentPosition == 0) {
            ++currentPosition;
            viewPager.setCurrentItem(currentPosition);
        } else if(currentPosition == 1) {
            requestPermissions();
        } else if(currentPosition == 2) {
            // Clearing the flag makes any overlay timer still running stop at its next tick.
            overlayCheckRunning = false;
            completeWizard();
        }
    }

    private class PagerSelectedListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            // Runs on every page change, including setCurrentItem from the button and from
            // onResume, and records a step such as wstep_2 for page 2.
            currentPosition = position;
            updatePageViews();

            progressTracker.markStepCompleted("wstep_" + position);
        }
    }

    private final PagerSelectedListener pagerSelectedListener = new PagerSelectedListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_activity);
        // This class sets no other result, so a caller sees RESULT_CANCELED even after the wizard
        // completes.
        setResult(RESULT_CANCELED);

        // Created before the pager callback is registered, because onPageSelected writes steps to
        // it.
        progressTracker = new OnboardingProgressTracker(this);

        SystemBarBehavior systemBarBehavior = new SystemBarBehavior(this);
        systemBarBehavior.setRootView(findViewById(R.id.root_layout));
        systemBarBehavior.apply();

        initCalldorado();

        Nammu.a.f(this);
        Timber.d("calldoradoPollThread start");

        viewPager = findViewById(R.id.viewPager);
        viewPager.registerOnPageChangeCallback(pagerSelectedListener);
        pageAdapter = new WizardPageAdapter(this, getApplicationContext());
        viewPager.setAdapter(pageAdapter);
        WormDotsIndicator dotsIndicator = findViewById(R.id.pageIndicator);
        // With swiping disabled, pages change only through setCurrentItem in onButton3Clicked and
        // onResume.
        viewPager.setUserInputEnabled(false);
        dotsIndicator.setViewPager2(viewPager);

        navButton = findViewById(R.id.wizard_nav_button);
        navButton.setOnClickListener(nextClickListener);

        titleText = findViewById(R.id.wizard_title);
        subtitleText = findViewById(R.id.wizard_subtitle);
        bodyText = findViewById(R.id.wizard_text);
        pageText = findViewById(R.id.wizard_main_text);

        // Fills the texts and the icon for currentPosition, which is 0 on a fresh start.
        updatePageViews();
    }

    /**
     * Opens the main screen and finishes the wizard
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, VoiceRecorderActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing task, wizard included, so back from the
        // main screen does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        MainAppData mainAppData = MainAppData.getInstance();
        // Persists the finished flag through the shared MainAppData instance before reporting
        // starts and the activity finishes.
        mainAppData.setWizardFinished(this, true);

        ReportingWorker.startReporting(getApplicationContext());

        progressTracker.markStepCompleted("wfinished");

        finish();
    }

    private void showPermissionDialog(String permission) {
        // A finishing activity gets no dialog; that state is recorded as an exception instead.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                PermissionDialogSimple loadingDialog = PermissionDialogSimple.newInstance(permission);
                FragmentTransaction ft = fm.beginTransaction();
                // Added under the tag loading with no container view.
                ft.add(loadingDialog, "loading");
                try {
                    // commitAllowingStateLoss lets the commit go through after the state has been
                    // saved; an IllegalStateException that still occurs is recorded, not thrown.
                    ft.commitAllowingStateLoss();
                } catch (IllegalStateException is) {
                    Crashlytics.recordException(is);
                }
            }
        } else {
            Crashlytics.recordException(new IllegalStateException("Fragment is not added OR activity is null OR activity is finishing"));
        }
    }

    /**
     * Completes wizard
     */
    private void completeWizard() {
        // Channels are created here as well as in requestPermissions, so they exist on this path
        // too.
        NotificationHelper.create(this).createAllChannels();

        // Posting runs openMainScreen after the click handler has returned, not from inside it.
        handler.post(this::openMainScreen);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Nammu.a.g(requestCode, permissions, grantResults);
    }

    @Override
    public void onPendingResult(int action, int result, int extraData) {
    }

    @Override
    public void onPermissionConfirmed() {
        // Restarts the whole request flow, which checks each permission again from the first.
        requestPermissions();
    }

    @Override
    public void onPermissionCancelled() {
        // Leaves the wizard with the RESULT_CANCELED set in onCreate.
        finish();
    }

    private void postPermissionDialog(String permission) {
        // A new Handler on the calling thread's looper shows the dialog on a later pass instead of
        // inside the permission callback.
        new Handler().post(() -> showPermissionDialog(permission));
    }

    private void showWizardEnd() {
        Timber.tag(TAG).i("showWizardEnd()");
        Intent intent = new Intent(this, WizardActivityNew.class);
        // Set before the start so that the following onResume moves to page 2; clearing
        // overlayCheckRunning ends the poll.
        showEndPage = true;
        overlayCheckRunning = false;
        // REORDER_TO_FRONT brings the existing instance forward instead of creating a new one, so
        // its pager and fields are kept.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }


    private void initCalldorado() {
        HashMap<Calldorado.Condition, Boolean> conditions = new HashMap<>();
        conditions.put(Calldorado.Condition.EULA, true);
        conditions.put(Calldorado.Condition.PRIVACY_POLICY, true);

        Calldorado.a(this, conditions);
        Calldorado.k(this);
    }


    private void openOverlaySettings() {
        // Targets the system draw-over-other-apps settings screen for this package.
        Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + this.getPackageName()));
        try {
            startActivityForResult(overlaySettings, 0);
        } catch (ActivityNotFoundException e) {
            // If nothing handles the settings intent, a chooser over the same intent is tried in a
            // new task; a second failure is only logged.
            Intent fallbackIntent = android.content.Intent.createChooser(overlaySettings, "");
            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(fallbackIntent);
            } catch (ActivityNotFoundException af) {
                Timber.e(af);
            }
        }

        // Polling starts whichever path ran, because the grant is detected by checking the
        // setting, not through an activity result.
        checkOverlayPermission();
    }

    private void updatePageViews() {
        // Page 0 values are set first as defaults and the branches below override them. A position
        // outside 0 to 2 keeps these defaults, but the nav icon stays as it was.
        titleText.setText(getResources().getString(R.string.text_wtitle));
        subtitleText.setText(getResources().getString(R.string.text_wsubtitle));
        bodyText.setText(getResources().getString(R.string.wtextwelcome));
        subtitleText.setVisibility(View.VISIBLE);
        bodyText.setVisibility(View.VISIBLE);
        pageText.setVisibility(View.GONE);

        if(currentPosition == 0) {
            titleText.setText(getResources().getString(R.string.text_wtitle));
            subtitleText.setText(getResources().getString(R.string.text_wsubtitle));
            bodyText.setText(getResources().getString(R.string.wtextwelcome));
            subtitleText.setVisibility(View.VISIBLE);
            bodyText.setVisibility(View.VISIBLE);
            pageText.setVisibility(View.GONE);

            navButton.setImageResource(R.drawable.ic_arrow_forward);

        } else if(currentPosition == 1) {
            // Page 1 shows only the title and the single permissions text, with a done icon on the
            // button.
            titleText.setText(getResources().getString(R.string.wtitlepermissions));
            pageText.setText(getResources().getString(R.string.wtextpermissions));
            subtitleText.setVisibility(View.GONE);
            bodyText.setVisibility(View.GONE);
            pageText.setVisibility(View.VISIBLE);

            navButton.setImageResource(R.drawable.ic_done);

        } else if(currentPosition == 2) {

            // Page 2 hides every text except the title, and the check icon marks the button that
            // completes the wizard.
            titleText.setText(getResources().getString(R.string.wtextend));
            subtitleText.setVisibility(View.GONE);
            bodyText.setVisibility(View.GONE);
            pageText.setVisibility(View.GONE);

            navButton.setImageResource(R.drawable.ic_check);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(showEndPage && viewPager != null) {
            // Moving to page 2 fires onPageSelected, which updates currentPosition and the views,
            // so the next button press completes the wizard.
            viewPager.setCurrentItem(2);
        }
    }

    /**
     * Synchronized on the activity, so callers on different threads do not run the flow at the
     * same time.
     */
    public synchronized void requestPermissions() {
        try {
            NotificationHelper.create(this).createAllChannels();

            PermissionCallback PermissionCallback = new PermissionCallback() {
                @Override
                public void a() {
                    // Checks the permissions the request below asked for on this SDK, in its order,
                    // and shows a dialog only for the first one refused.
                    String first = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? Manifest.permission.POST_NOTIFICATIONS : Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    if (!Nammu.a.c(first)) {

                        // Each return leaves the later entries unchecked, so at most one dialog is
                        // posted per call.
                        postPermissionDialog(first);

                        return;
                    }

                    if (!Nammu.a.c(Manifest.permission.RECORD_AUDIO)) {
                        postPermissionDialog(Manifest.permission.RECORD_AUDIO);

                        return;
                    }

                    if (!Nammu.a.c(Manifest.permission.READ_PHONE_STATE)) {
                        postPermissionDialog(Manifest.permission.READ_PHONE_STATE);

                        return;
                    }
                }

                @Override
                public void b() {
                    // Goes to the overlay settings screen, which also starts the overlay poll.
                    openOverlaySettings();
                }
            };


            // The first permission depends on the SDK level: from API 33 it is POST_NOTIFICATIONS,
            // and below that WRITE_EXTERNAL_STORAGE. RECORD_AUDIO and READ_PHONE_STATE follow in
            // both branches.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) { // After SDK 33
                // When Nammu.a.c returns true for all three, the overlay step runs at once.
                // Otherwise the array and the callback go to Nammu.a.a.
                if (Nammu.a.c(Manifest.permission.RECORD_AUDIO) && Nammu.a.c(Manifest.permission.POST_NOTIFICATIONS) && Nammu.a.c(Manifest.permission.READ_PHONE_STATE)) {
                    openOverlaySettings();
                } else {
                    Nammu.a.a(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE},
                            PermissionCallback);
                }
            }else {
                if (Nammu.a.c(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Nammu.a.c(Manifest.permission.RECORD_AUDIO) && Nammu.a.c(Manifest.permission.READ_PHONE_STATE)) {
                    openOverlaySettings();
                } else {
                    Nammu.a.a(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE},
                            PermissionCallback);
                }
            }

        } catch (StackOverflowError soe) {
            // Only StackOverflowError and Exception are caught here. They are recorded and the
            // flow simply stops; other Errors propagate.
            Crashlytics.recordException(soe);
        } catch (Exception e) {
            Crashlytics.recordException(e);
        }

    }


    public void checkOverlayPermission() {
        // A call made while a timer is running does nothing, so repeated visits to settings do not
        // stack timers.
        if(overlayCheckRunning) {
            return;
        }
        overlayCheckRunning = true;
        overlayChecked = false;
        Timber.tag(TAG).i("checkOverlay() started");
        // Polls every 500 ms whether the overlay permission has been granted
        new CountDownTimer(100000, 500) {

            // After 100000 ms, about 200 ticks at 500 ms each, the flag is cleared so that a later
            // call can start polling again.
            public void onFinish() {
                overlayCheckRunning = false;
                this.cancel();
            }

            public void onTick(long millisUntilFinished) {
                // Once the setting reads as granted, the timer is cancelled and the end page is
                // brought up; showWizardEnd also clears overlayCheckRunning.
                if (Settings.canDrawOverlays(WizardActivityNew.this)) {
                    this.cancel();
                    Timber.tag(TAG).i("checkOverlay(), true, calling wizardend page");
                    showWizardEnd();
                }
                Timber.tag(TAG).i("checkOverlay(), FALSE, retrying");
                // A cleared flag, from showWizardEnd or the page 2 button, stops the timer on this
                // tick.
                if(!overlayCheckRunning) {
                    this.cancel();
                }
            }
        }.start();
    }
}
