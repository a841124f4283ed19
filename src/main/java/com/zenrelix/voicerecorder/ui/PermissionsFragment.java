/*
 * Walks the user through the runtime permissions the recorder needs and, on Android 10 and later,
 * the draw-over-other-apps setting, then tells its IPermissionsGranted listener.
 * checkAndRequestPermissions picks notifications on Android 13+ or external storage writes below
 * it, plus audio recording and phone state. If any of them fails nammu.c, it passes the set and
 * permissionCallback to nammu.b, and system results come back through onRequestPermissionsResult.
 * The callback either posts an explanation dialog for the first refused permission or moves on to
 * checkAllPermissions, which opens the overlay settings screen and polls until that is granted.
 * The dialog answers through onPermissionConfirmed, which restarts the check, or
 * onPermissionCancelled, which closes the host activity.
 */
package com.zenrelix.voicerecorder.ui;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.ui.dialogs.IPermissionAlertDialog;
import com.zenrelix.voicerecorder.ui.dialogs.PermissionDialogSimple;
import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.NotificationHelper;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class PermissionsFragment extends Fragment implements IPermissionAlertDialog {

    private IPermissionsGranted listener;

    private final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void a() {
            // Checks the permissions the request asked for on this SDK, in its order, and shows an
            // explanation dialog only for the first one refused.
            Nammu nammu = Nammu.a;
            // This is the same permission that leads the request array in
            // checkAndRequestPermissions for this SDK, so the chain follows the array's order.
            String first = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? POST_NOTIFICATIONS : WRITE_EXTERNAL_STORAGE;

            // At most one dialog is queued per call, for the earliest permission in the chain that
            // nammu.c rejects; if all three pass, nothing is shown.
            if (!nammu.c(first)) {
                requestPermission(PermissionsFragment.this, first);
            } else if (!nammu.c(RECORD_AUDIO)) {
                requestPermission(PermissionsFragment.this, RECORD_AUDIO);
            } else if (!nammu.c(READ_PHONE_STATE)) {
                requestPermission(PermissionsFragment.this, READ_PHONE_STATE);
            }
        }

        @Override
        public void b() {
            recheckPermissions(PermissionsFragment.this);
        }
    };

    static IPermissionsGranted getListener(PermissionsFragment fragment) {
        return fragment.listener;
    }

    static void recheckPermissions(PermissionsFragment fragment)
    {
        fragment.checkAllPermissions();
    }

    static void requestPermission(PermissionsFragment fragment, String permissionName) {
        fragment.showPermissionDialogDelayed(permissionName);
    }

    private void waitForOverlayPermission() {
        // Ticks about every 500 ms for at most 100 s, so up to 200 checks; if the overlay is never
        // granted in that time the timer just ends and the listener is not called.
        CountDownTimer timer = new CountDownTimer(100000, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Below Android 10 there is nothing to wait for, so the first tick cancels and
                // reports success.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FragmentActivity activity = getActivity();
                    ContextWrapper context = null;
                    if (isAdded() && activity != null && !activity.isFinishing()) {
                        context = activity;
                    }
                    // Once the fragment is detached or its activity is finishing, the application
                    // context is used so polling can go on while the user is in Settings.
                    if (context == null) {
                        context = App.getInstance();
                    }
                    if (context == null) {
                        this.cancel();
                        return;
                    }

                    // Cancelling before notifying keeps later ticks from calling the listener
                    // again.
                    if (Settings.canDrawOverlays(context)) {
                        this.cancel();
                        if (getListener(PermissionsFragment.this) != null) {
                            getListener(PermissionsFragment.this).onPermissionsGranted();
                        }
                    }
                } else {
                    this.cancel();
                    if (getListener(PermissionsFragment.this) != null) {
                        getListener(PermissionsFragment.this).onPermissionsGranted();
                    }
                }
            }

            @Override
            public void onFinish() {
                this.cancel();
            }
        };
        timer.start();

    }

    private void checkAllPermissions() {

        // False both when the overlay is still missing and when the fragment is not attached; in
        // either case the timer takes over.
        boolean overlayReady = ensureOverlayPermission();
        if (!overlayReady) {
            waitForOverlayPermission();
            return;
        }

        if (this.listener != null) {
            this.listener.onPermissionsGranted();
        }
    }


    private void showPermissionDialog(String permission) {


        Activity activity = getActivity();
        // Committing a dialog from a detached fragment or a finishing activity would fail, so the
        // request is dropped and recorded instead.
        boolean skip = !isAdded() || activity == null || activity.isFinishing();

        if (skip){
            Crashlytics.recordException(new IllegalStateException("Fragment is not added OR activity is null OR activity is finishing"));
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        PermissionDialogSimple loadingDialog = PermissionDialogSimple.newInstance(permission);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The dialog is added through the child fragment manager under the tag "loading"; a failed
        // commit is only recorded.
        ft.add(loadingDialog, "loading");
        try {
             ft.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
            Crashlytics.recordException(ex);
        }
    }

    private void showPermissionDialogDelayed(final String permission) {
        PermissionsFragment outer = this;
        // The Handler is bound to the calling thread's looper, so the dialog is added after the
        // current permission callback has returned rather than inside it.
        Handler h = new Handler();
        h.post(() -> outer.showPermissionDialog(permission));
    }

    /**
     * Returns true only when overlay drawing is granted or the SDK is below Android 10. Otherwise
     * it opens the system overlay settings screen for this package and returns false so the caller
     * polls.
     */
    private boolean ensureOverlayPermission() {

        FragmentActivity activity = getActivity();
        if (!isAdded() || activity == null || activity.isFinishing()) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Settings.canDrawOverlays(activity)) {
                return true;
            }else{
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    // If no activity handles the settings intent, a chooser with an empty title is
                    // tried in a new task; other launch errors are only logged and recorded.
                    Intent selector = Intent.createChooser(intent, "");
                    selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(selector);
                } catch (Exception ex) {
                    Log.e("PermissionsFragment", "startOverlay err", ex);
                    Crashlytics.recordException(ex);
                }

                return false;
            }
        }
        return true;
    }

    @Override
    public void onPermissionCancelled() {
        // Closing the activity leaves the RESULT_CANCELED that PermissionsActivity set in
        // onCreate.
        Activity activity = getActivity();
        if (activity != null) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.permissions_maincontent, viewGroup, false);
        LinearLayout phoneBlock = (LinearLayout)rootView.findViewById(R.id.permission_phone);

        // The phone permission block is shown only on Android 10 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            phoneBlock.setVisibility(View.VISIBLE);
        } else {
            phoneBlock.setVisibility(View.GONE);
        }
        return rootView;
    }

    public void setListener(IPermissionsGranted listener) {
        this.listener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // The system's result arrays are passed unchanged to nammu.g; a stack overflow or any
            // exception there is recorded rather than propagated.
            Nammu.a.g(requestCode, permissions, grantResults);
        } catch (StackOverflowError ex) {
            Crashlytics.recordException(ex);
        } catch (Exception ex) {
            Crashlytics.recordException(ex);
        }
    }

    /**
     * Synchronized on the fragment, so calls from Retry and from a confirmed dialog run one at a
     * time. helper.createAllChannels runs before any permission test on every call.
     */
    synchronized public void checkAndRequestPermissions() {
        try {
            Context context = getActivity();
            NotificationHelper helper = NotificationHelper.create(context);
            helper.createAllChannels();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Nammu nammu = Nammu.a;
                // When all three pass, the request is skipped and the check goes straight to the
                // overlay step.
                if (nammu.c(RECORD_AUDIO) && nammu.c(POST_NOTIFICATIONS) && nammu.c(READ_PHONE_STATE)) {
                    checkAllPermissions();
                } else {
                    // Array order matters: permissionCallback.a tests this array's first entry
                    // first.
                    nammu.b(
                            PermissionsFragment.this,
                            new String[]{POST_NOTIFICATIONS, RECORD_AUDIO, READ_PHONE_STATE},
                            permissionCallback
                    );
                }
            } else {
                Nammu nammu = Nammu.a;
                if (nammu.c(WRITE_EXTERNAL_STORAGE) && nammu.c(RECORD_AUDIO) && nammu.c(READ_PHONE_STATE)) {
                    checkAllPermissions();
                } else {
                    nammu.b(
                            PermissionsFragment.this,
                            new String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_PHONE_STATE},
                            permissionCallback
                    );
                }
            }
        } catch (StackOverflowError ex) {
            Crashlytics.recordException(ex);
        } catch (Exception ex) {
            Crashlytics.recordException(ex);
        }
    }

    @Override
    public void onPermissionConfirmed() {
        // Confirming the explanation dialog reruns the full check, which requests any permission
        // that is still missing.
        checkAndRequestPermissions();
    }
}
