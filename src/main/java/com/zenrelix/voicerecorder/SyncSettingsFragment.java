/*
 * Lets the user pick a cloud sync provider (Dropbox or Google Drive), link an account to it and
 * set sync options, all kept in the default SharedPreferences. The select button opens a provider
 * dialog that calls back onProviderSelected. That method either starts the Dropbox link flow or
 * connects the Google client. A success arrives through onActivityResult or onConnected, and both
 * end in chooseSyncProvider, which stores the provider name and updates the views. The isLinked
 * and isAutoEnabled fields decide which controls initControls enables. onCreateView must run
 * before onResume or any listener, because it binds every view those methods touch.
 */
package com.zenrelix.voicerecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccountManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.zenrelix.lib.util.SharedPreferencesCompat;

/**
 * Settings fragment for syncing.
 */
public class SyncSettingsFragment extends Fragment  implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        IPendingTask,  IRecFragment, SyncProviderDialogSettings.OnSyncProviderListener {
    public static final String TAG = "SyncSettingsFragment";

    /**
     * onActivityResult uses these request codes to tell a finished Drive authorization apart from
     * a finished Dropbox link.
     */
    protected static final int REQUEST_DRIVE_RESOLUTION = 1667;
    protected static final int REQUEST_LINK_TO_DBX = 7661;

    // Google client to interact with Google Drive
    private GoogleApiClient googleApiClient;
    /**
     * Holds the last Drive connection failure that had a resolution, so onAttach can start that
     * resolution again.
     */
    private ConnectionResult result = null;
    private View root = null;

    private TextView selectedProviderTxt;
    private Button clearBtn;
    private Button selectBtn;

    private RadioGroup rgSyncOption;
    private CheckBox cbLeaveCopy;
    private CheckBox cbAutoSync;

    private FrameLayout rlPremium;
    private LinearLayout leaveCopyLL = null;
    private TextView driveInfoTv;

    /**
     * Given to the purchase receiver created in onCreateView.
     */
    private Handler handler = new NotificationHandler(this);
    private Context context;
    private FinishBroadcastReceiver receiver = null;
    /**
     * isLinked is true when a provider name is stored. The sync option radios need both flags; the
     * two checkboxes need only isLinked.
     */
    boolean isLinked = false;
    boolean isAutoEnabled = false;

    /**
     * Created in onCreateView; onProviderSelected asks it whether a Dropbox account is already
     * linked.
     */
    private DbxAccountManager dbxAcctMgr;


    @Override
    public void onResume() {
        super.onResume();

        // check if sync provider has been selected
        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedSyncProvider = sharedPrefs.getString("PREF_SELECTED_SYNC_PROVIDER", null);
        if (selectedSyncProvider != null) {
            visuallySelectedSyncProvider();
            // Compares without case against the enum's toString, the same form chooseSyncProvider
            // stores. Any other non-null value is shown as Dropbox.
            if (selectedSyncProvider.equalsIgnoreCase(SyncProvider.GOOGLE_DRIVE.toString())) {
                selectedProviderTxt.setText(R.string.drive);
                leaveCopyLL.setVisibility(View.GONE);
                driveInfoTv.setVisibility(View.VISIBLE);
            } else {
                selectedProviderTxt.setText(R.string.dropbox);
                leaveCopyLL.setVisibility(View.VISIBLE);
                driveInfoTv.setVisibility(View.GONE);
            }
        } else {
            visuallyRemovedSyncProvider();
            leaveCopyLL.setVisibility(View.VISIBLE);
            driveInfoTv.setVisibility(View.GONE);
        }
        initControls();
    }

    /**
     * Only ever hides the upgrade banner; for non-premium users it keeps the visibility it already
     * has.
     */
    private void checkPremium(FrameLayout frame) {
        if(MainAppData.getInstance().isPremium()) {
            frame.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity().getApplicationContext();

        dbxAcctMgr = DbxAccountManager.getInstance(context, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");

        // Build google api client
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(VoiceRecorderApp.getInstance())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }


        root = inflater.inflate(R.layout.sync_settings, null);
        selectedProviderTxt = (TextView)root.findViewById(R.id.selectedProviderTxt);
        clearBtn = (Button) root.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(removeSyncProviderListener);

        rgSyncOption = (RadioGroup) root.findViewById(R.id.rg_sync_options);
        rgSyncOption.setOnCheckedChangeListener(radioListener);


        cbLeaveCopy = (CheckBox) root.findViewById(R.id.dropbox_copy_check);
        cbLeaveCopy.setOnCheckedChangeListener(checkboxListener);

        cbAutoSync = (CheckBox) root.findViewById(R.id.auto_sync_check);
        cbAutoSync.setOnCheckedChangeListener(checkboxListener);

        rlPremium = (FrameLayout) root.findViewById(R.id.unlock_premium_dropbox);
        rlPremium.setOnClickListener(premiumClicked);

        leaveCopyLL = (LinearLayout) root.findViewById(R.id.leaveCopyLL);

        driveInfoTv = (TextView) root.findViewById(R.id.driveInfoTV);

        // create broadcast receiver to update UI when payment is approved
        receiver = new FinishBroadcastReceiver(handler);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // The receiver is registered on every onCreateView and unregistered in onDestroyView.
        lbm.registerReceiver(receiver, new IntentFilter(Consts.PURCHASE_INTENT_NAME));

        getValues();

        initControls();

        checkPremium(rlPremium);

        selectBtn = (Button) root.findViewById(R.id.selectBtn);
        // The chosen provider comes back through onProviderSelected, because this fragment is set
        // as the dialog's listener.
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncProviderDialogSettings syncProviderDialogSettings = SyncProviderDialogSettings.newInstance();
                syncProviderDialogSettings.setListener(SyncSettingsFragment.this);
                syncProviderDialogSettings.show(getActivity().getSupportFragmentManager(), "SyncProviderDialogSettings");
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }


    /**
     * Children 0 and 1 of the radio group are the two sync options. For example, linked with auto
     * sync off gives disabled radios and enabled checkboxes; unlinked disables all four controls.
     */
    private void initControls() {
        rgSyncOption.getChildAt(0).setEnabled(isAutoEnabled && isLinked);
        rgSyncOption.getChildAt(1).setEnabled(isAutoEnabled && isLinked);

        cbAutoSync.setEnabled(isLinked);
        cbLeaveCopy.setEnabled(isLinked);
    }

    /**
     * Gets options values
     */
    private void getValues() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedSyncProvider = sharedPrefs.getString("PREF_SELECTED_SYNC_PROVIDER", null);

        isLinked = (selectedSyncProvider != null);

        boolean cbLeaveCopyStatus = sharedPrefs.getBoolean("PREF_DROPBOX_LEAVE_COPY", false);
        cbLeaveCopy.setChecked(cbLeaveCopyStatus);

        isAutoEnabled = sharedPrefs.getBoolean("PREF_CLOUD_AUTO_SYNC", false);

        cbAutoSync.setChecked(isAutoEnabled);

        int option = sharedPrefs.getInt("PREF_CLOUD_OPTION_TYPE", Consts.CLOUD_OPTION_AUTO);
        if(option == Consts.CLOUD_OPTION_AUTO) {
            rgSyncOption.check(R.id.rbs2);
        }
        if(option == Consts.CLOUD_OPTION_ONLY_FAVORITES) {
            rgSyncOption.check(R.id.rbs3);
        }
    }

    /**
     * Save options
     * @param control - int
     * @param value - int
     */
    private void setValues(int control, int value) {
        // Control code 1 saves the leave-copy checkbox state and code 5 the auto-sync checkbox
        // state, both ignoring value. Code 2 stores value as the option type, e.g. setValues(2,
        // Consts.CLOUD_OPTION_ONLY_FAVORITES). Any other code applies an empty edit.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        boolean newVal = false;
        if(control == 1) {
            newVal = cbLeaveCopy.isChecked();
            prefsEditor.putBoolean("PREF_DROPBOX_LEAVE_COPY", newVal);
        } else if(control == 2) {
            prefsEditor.putInt("PREF_CLOUD_OPTION_TYPE", value);
        } else if(control == 5) {
            newVal = cbAutoSync.isChecked();
            prefsEditor.putBoolean("PREF_CLOUD_AUTO_SYNC", newVal);
        }


        SharedPreferencesCompat.apply(prefsEditor);

    }

    // performing actions when click clearBtn event happen
    View.OnClickListener removeSyncProviderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            // Putting null removes the key, so later reads get the null default and treat the
            // fragment as having no provider.
            prefsEditor.putString("PREF_SELECTED_SYNC_PROVIDER", null);
            SharedPreferencesCompat.apply(prefsEditor);
            visuallyRemovedSyncProvider();
            isLinked = false;
            initControls();
        }
    };
    
    View.OnClickListener premiumClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        AlertDialogFragment alert = AlertDialogFragment.newInstance(
                R.string.upgrade, R.string.upgrade_text, 0);

        alert.show(getActivity().getSupportFragmentManager(), "question");

        }
    };
    
    /**
     * Checkbox listeners
     */
    CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                
                // The second argument is ignored for control 1, because setValues reads the
                // checkbox itself.
                if (buttonView.getId() == R.id.dropbox_copy_check) {
                    setValues(1, 0);
                } else if(buttonView.getId() == R.id.auto_sync_check) {

                    // isAutoEnabled follows the checkbox, so a later initControls call uses the
                    // current value.
                    isAutoEnabled = isChecked;
                    setValues(5, 0);
                    // This enables the radios from the checkbox alone, without isLinked. When
                    // getValues fires this while unlinked, the initControls call that follows in
                    // onCreateView disables them again.
                    rgSyncOption.getChildAt(0).setEnabled(isChecked);
                    rgSyncOption.getChildAt(1).setEnabled(isChecked);
                }

            }
        
    };
    
    RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // rbs2 maps to automatic sync and rbs3 to favorites only. Any other id, such as -1
                // when the group is cleared, stores nothing.
                if (checkedId == R.id.rbs2) {
                    setValues(2, Consts.CLOUD_OPTION_AUTO);
                } else if (checkedId == R.id.rbs3) {
                    setValues(2, Consts.CLOUD_OPTION_ONLY_FAVORITES);
                }
            }
        };
        

    @Override
    public boolean match(Fragment frag) {
        // True for any instance of this class, including subclasses.
        boolean result = (frag instanceof SyncSettingsFragment);
        return result;
    }

    @Override
    public void onPendingTaskStatus(int status, int position, int index) {
        checkPremium(rlPremium);
    }

    @Override
    public void onProviderSelected(SyncProvider selectedSyncProvider) {
        selectedProviderTxt.setText(R.string.authorizing);
        if (selectedSyncProvider.equals(SyncProvider.DROPBOX)) {
            // connect to dropbox
            if (!dbxAcctMgr.hasLinkedAccount()) {
                dbxAcctMgr.startLink(getActivity(), REQUEST_LINK_TO_DBX);
            } else {
                chooseSyncProvider(SyncProvider.DROPBOX);
            }
        } else {
            // connect to google drive
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            } else {
                // connected, so just choose Google Drive provider
                chooseSyncProvider(SyncProvider.GOOGLE_DRIVE);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());

        if (!result.hasResolution()) {
            // show the localized error dialog.
            if (getActivity() != null) {
                GooglePlayServicesUtil
                        .getErrorDialog(result.getErrorCode(), getActivity(), 0)
                        .show();
            }
            return;
        }
        // The failure has a resolution. Resolve it.
        // Called typically when the app is not yet authorized, and an
        // authorization
        // dialog is displayed to the user.
        this.result = result;
        if (getActivity() != null) {
            Log.d(TAG, "Activity is there...");
            try {
                result.startResolutionForResult(getActivity(),
                        REQUEST_DRIVE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG,
                        "Exception while starting resolution activity", e);
            }
        } else {
            Log.d(TAG, "No activity...");
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        chooseSyncProvider(SyncProvider.GOOGLE_DRIVE);
    }

    @Override
    public void onConnectionSuspended(int cause) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DRIVE_RESOLUTION && resultCode == Activity.RESULT_OK) {
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            } else {
                chooseSyncProvider(SyncProvider.GOOGLE_DRIVE);
            }
        }
        if (requestCode == REQUEST_LINK_TO_DBX && resultCode == Activity.RESULT_OK) {
            chooseSyncProvider(SyncProvider.DROPBOX);
        }
    }

    /**
     * Writes the toString form that onResume compares against, then sets isLinked before
     * initControls so the controls enable. The text and visibility changes repeat the branches in
     * onResume.
     */
    private void chooseSyncProvider(SyncProvider syncProvider) {
        // choose provider
        SharedPreferences sharedPrefs = PreferenceManager.
                getDefaultSharedPreferences(VoiceRecorderApp.getInstance().getApplicationContext());
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("PREF_SELECTED_SYNC_PROVIDER", syncProvider.toString());
        SharedPreferencesCompat.apply(prefsEditor);
        isLinked = true;
        initControls();

        // visually choose provider
        visuallySelectedSyncProvider();

        if (syncProvider == SyncProvider.GOOGLE_DRIVE) {
            selectedProviderTxt.setText(R.string.drive);
            leaveCopyLL.setVisibility(View.GONE);
            driveInfoTv.setVisibility(View.VISIBLE);
        } else {
            selectedProviderTxt.setText(R.string.dropbox);
            leaveCopyLL.setVisibility(View.VISIBLE);
            driveInfoTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "OnAttach");
        super.onAttach(activity);
        if (result != null) {
            Log.d(TAG, "starting...");
            try {
                result.startResolutionForResult(getActivity(),
                        REQUEST_DRIVE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG,
                        "Exception while starting resolution activity", e);
            }
        }
    }

    @Override
    public void hideKeyboard() {

    }

    /**
     * Restores the no-provider state: swaps the buttons and shows the leave-copy section again.
     */
    private void visuallyRemovedSyncProvider() {
        selectedProviderTxt.setText(R.string.selected_provider_none);
        clearBtn.setVisibility(View.GONE);
        selectBtn.setVisibility(View.VISIBLE);
        leaveCopyLL.setVisibility(View.VISIBLE);
        driveInfoTv.setVisibility(View.GONE);
    }

    /**
     * Swaps only the buttons; callers set the provider text and which section is visible.
     */
    private void visuallySelectedSyncProvider() {
        clearBtn.setVisibility(View.VISIBLE);
        selectBtn.setVisibility(View.GONE);
    }

}
