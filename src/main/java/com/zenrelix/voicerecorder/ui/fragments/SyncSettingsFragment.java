/*
 * Lets the user connect one cloud sync provider (Dropbox or Google Drive), shows whether one is
 * connected, and edits the sync options kept in Preferences. A provider picked in
 * SyncProviderDialogSettings arrives in onProviderSelected. Google Drive starts a sign-in activity
 * whose result reaches applyProvider through onActivityResult. Dropbox is applied at once if
 * already linked; otherwise OAuth is started and the next onResume reads the token and stores it.
 * The selected provider stored in Preferences is the shared state that loadPreferences, onResume
 * and the disconnect button read or clear, and updateEnabledState enables the options only while
 * it is set.
 */
package com.zenrelix.voicerecorder.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.android.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.files.SyncProvider;
import com.zenrelix.voicerecorder.receivers.FinishBroadcastReceiver;
import com.zenrelix.voicerecorder.ui.dialogs.AlertDialogFragment;
import com.zenrelix.voicerecorder.ui.dialogs.SyncProviderDialogSettings;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.IPendingTask;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.MainAppData;
import com.zenrelix.voicerecorder.util.NotificationHandler;
import com.zenrelix.voicerecorder.util.Preferences;

/**
 * One instance acts as the listener for clicks, both checkboxes, the radio group and the provider
 * dialog, so each callback switches on the view id.
 */
public class SyncSettingsFragment extends Fragment implements IPendingTask,
        View.OnClickListener, IRecFragment,
        SyncProviderDialogSettings.OnSyncProviderListener,
        RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener {

    private TextView statusText;
    private Button disconnectButton;
    private GoogleSignInClient signInClient;
    private ConnectionResult connectionResult = null;
    private Handler handler = new NotificationHandler(this);
    private FinishBroadcastReceiver receiver;
    private Button chooseProviderButton;
    private RadioGroup providerRadioGroup;
    private LinearLayout providerInfoLayout = null;
    /**
     * isConnected mirrors whether a provider is stored; together with isSyncEnabled it decides in
     * updateEnabledState which option views can be used.
     */
    boolean isConnected = false;
    boolean isSyncEnabled = false;
    private FrameLayout lockedOverlay;
    private TextView accountInfoText;

    private CheckBox recordingCheckBox;
    private CheckBox encryptionCheckBox;
    /**
     * Set when Dropbox OAuth is launched so the next onResume knows to collect the token; it is
     * kept across recreation through onSaveInstanceState.
     */
    private boolean dropboxAuthStarted = false;

    /**
     * Matches the Google sign-in result in onActivityResult against the request started in
     * onProviderSelected.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1667;

    /**
     * The overlay is only ever hidden here, never shown again, so once the stored flag is true it
     * stays gone for the life of this view.
     */
    private void hideIfRestricted(FrameLayout frameLayout) {
        MainAppData instance = MainAppData.getInstance();
        boolean isPremium = instance.isStoredFlag();
        if (isPremium) {
            frameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after the views are looked up. Because the listeners are already attached in
     * onCreateView, setting a checkbox here can fire onCheckedChanged, which writes the same value
     * back to Preferences. An option type equal to neither flagOne nor flagTwo leaves the radio
     * group as the layout defines it.
     */
    private void loadPreferences() {
        String storedProvider = Preferences.getSelectedSyncProvider();
        isConnected = (storedProvider != null);
        boolean isSaveRecordings = Preferences.isDropboxLeaveCopy();
        recordingCheckBox.setChecked(isSaveRecordings);
        isSyncEnabled = Preferences.isCloudAutoSync();
        encryptionCheckBox.setChecked(isSyncEnabled);
        int providerIndex = Preferences.getCloudOptionType();
        if (providerIndex == Consts.flagTwo) {
            providerRadioGroup.check(R.id.provider2_radio);
        }
        if (providerIndex == Consts.flagOne) {
            providerRadioGroup.check(R.id.provider1_radio);
        }
    }

    /**
     * The account lookup completes asynchronously, so the UI changes in onGoogleSignedIn happen
     * after this method returns.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> onGoogleSignedIn(googleAccount))
                .addOnFailureListener(e -> onGoogleSignInFailed(e));
    }

    @Override
    public void onTaskUpdate(int taskType, int taskID, int progress) {
        hideIfRestricted(lockedOverlay);
    }

    @Override
    public void onProviderSelected(SyncProvider provider) {
        // The connecting text stays visible if sign-in cannot be started, because the catch below
        // only logs.
        statusText.setText(R.string.connecting_string);
        // Every provider other than DROPBOX goes down the Google sign-in branch.
        if (provider.equals(SyncProvider.DROPBOX)) {
            boolean isAuthed = Preferences.isDropboxLinked();
            if (!isAuthed) {
                Auth.startOAuth2Authentication(App.getInstance(), "YOUR_DROPBOX_APP_KEY");
                // Not yet linked: the token is collected in onResume once the user returns from
                // the OAuth screen.
                dropboxAuthStarted = true;
            } else {
                applyProvider(SyncProvider.DROPBOX);
            }
        } else {
            try {
                startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
            } catch (Throwable e) {
                Log.e("SyncSettingsFragment", "onProviderSelected", e);
            }
        }
    }

    private void applyProvider(SyncProvider provider) {
        // The provider is stored by its toString value, which onResume compares case-insensitively
        // with GOOGLE_DRIVE.
        Preferences.setSelectedSyncProvider(provider.toString());
        isConnected = true;
        updateEnabledState();
        showDisconnectButton();
        if (provider == SyncProvider.GOOGLE_DRIVE) {
            statusText.setText(R.string.google_drive_connected);
            providerInfoLayout.setVisibility(View.GONE);
            accountInfoText.setVisibility(View.VISIBLE);
        } else {
            statusText.setText(R.string.dropbox_is_connected);
            providerInfoLayout.setVisibility(View.VISIBLE);
            accountInfoText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean accepts(Fragment f) {
        return  f instanceof SyncSettingsFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only the sign-in request is handled. A cancelled result or missing data clears the
            // Drive-connected flag but leaves any stored provider as it was.
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == Activity.RESULT_OK &&  data != null) {
                    handleSignInResult(data);
                } else {
                    Preferences.setDriveConnected(false);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        boolean checkBoxState = isChecked;
        switch (compoundButton.getId()) {
            // This checkbox drives the cloud auto-sync preference through step 5, and its state
            // enables or disables both provider radio buttons.
            case R.id.encryption_cb:
                savePreference(5, 0);
                providerRadioGroup.getChildAt(0).setEnabled(checkBoxState);
                providerRadioGroup.getChildAt(1).setEnabled(checkBoxState);

                break;

            case R.id.recording_cb:
                savePreference(1, 0);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int itemID = view.getId();
        switch (itemID) {
            case R.id.locked_overlay:
                AlertDialogFragment alert = AlertDialogFragment.newInstance(
                        R.string.premium_feature,
                        R.string.upgrade_premium,
                        0);
                alert.show(getActivity().getSupportFragmentManager(), "question");
                break;
            case R.id.choose_provider_button:
                SyncProviderDialogSettings providerDialog = SyncProviderDialogSettings.newInstance();
                providerDialog.setListener(this);
                try {
                    providerDialog.show(getActivity().getSupportFragmentManager(), "SyncProviderDialogSettings");
                } catch (IllegalStateException e) {
                    // the dialog cannot be shown after the state was saved
                }
                break;
            // Disconnecting clears the stored provider, switches auto-sync off and leave-copy on.
            // updateEnabledState runs last so that it sees the reset isConnected and isSyncEnabled
            // values.
            case R.id.disconnect_button: {
                Preferences.setSelectedSyncProvider(null);
                showProviderChooser();
                isConnected = false;
                isSyncEnabled = false;
                Preferences.setCloudAutoSync(false);
                encryptionCheckBox.setChecked(false);

                Preferences.setDropboxLeaveCopy(true);
                recordingCheckBox.setChecked(true);

                updateEnabledState();
            }
            break;
        }
    }

    /**
     * Example: connected with auto-sync off leaves both checkboxes enabled but both radio buttons
     * disabled; when not connected, all four are disabled.
     */
    private void updateEnabledState() {
        providerRadioGroup.getChildAt(0).setEnabled(isConnected && isSyncEnabled);
        providerRadioGroup.getChildAt(1).setEnabled(isConnected && isSyncEnabled);
        encryptionCheckBox.setEnabled(isConnected);
        recordingCheckBox.setEnabled(isConnected);
    }

    private void onGoogleSignedIn(GoogleSignInAccount account) {
        if(LogConfig.verboseEnabled) Log.d("SyncSettingsFragment", "Signed in as " + account.getEmail());
        applyProvider(SyncProvider.GOOGLE_DRIVE);
        Preferences.setDriveConnected(true);
    }
    private static void onGoogleSignInFailed(Exception e) {
        Log.e("SyncSettingsFragment", "Unable to sign in: " + e.getMessage());
        Preferences.setDriveConnected(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Build the Google sign-in client with the Drive file scope.
        if (signInClient == null) {
            // The client is built only once per fragment instance, so it survives view recreation
            // while the fragment itself is kept.
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                            .build();
            signInClient = GoogleSignIn.getClient(getActivity().getApplicationContext(), signInOptions);
        }

        View layout = inflater.inflate(R.layout.fragment_sync_settings, container, false);
        statusText = (TextView)layout.findViewById(R.id.status_text);
        disconnectButton = (Button)layout.findViewById(R.id.disconnect_button);
        providerRadioGroup = layout.findViewById(R.id.provider_radiogroup);
        recordingCheckBox = layout.findViewById(R.id.recording_cb);
        encryptionCheckBox = layout.findViewById(R.id.encryption_cb);
        lockedOverlay = (FrameLayout)layout.findViewById(R.id.locked_overlay);
        providerInfoLayout = (LinearLayout)layout.findViewById(R.id.provider_info_layout);
        accountInfoText = (TextView)layout.findViewById(R.id.account_info_text);
        chooseProviderButton = layout.findViewById(R.id.choose_provider_button);
        disconnectButton.setOnClickListener(this);
        chooseProviderButton.setOnClickListener(this);
        providerRadioGroup.setOnCheckedChangeListener(this);
        recordingCheckBox.setOnCheckedChangeListener(this);
        encryptionCheckBox.setOnCheckedChangeListener(this);
        lockedOverlay.setOnClickListener(this);

        // A new receiver is registered on every onCreateView and unregistered in onDestroyView. A
        // finished purchase triggers the handler, which leads to onTaskUpdate hiding the overlay.
        receiver = new FinishBroadcastReceiver(handler);
        LocalBroadcastManager.getInstance(App.getInstance()).
                registerReceiver(receiver, new IntentFilter(Consts.purchaseAction));

        loadPreferences();
        updateEnabledState();
        hideIfRestricted(lockedOverlay);

        // After recreation, a provider dialog that was already showing is restored by the fragment
        // manager without its listener, so it is reattached here.
        if (savedInstanceState != null) {
            SyncProviderDialogSettings providerDialog = (SyncProviderDialogSettings)
                    getActivity().getSupportFragmentManager()
                            .findFragmentByTag("SyncProviderDialogSettings");
            if (providerDialog != null) {
                providerDialog.setListener(this);
            }
            dropboxAuthStarted = savedInstanceState.getBoolean("dropbox_auth_started_key", false);
        }
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored provider takes priority; the Dropbox token is only looked at when none is
        // stored.
        String storedProvider = Preferences.getSelectedSyncProvider();
        if (storedProvider != null) {
            isConnected = true;
            showDisconnectButton();
            if (storedProvider.equalsIgnoreCase(SyncProvider.GOOGLE_DRIVE.toString())) {
                statusText.setText(R.string.google_drive_connected);
                providerInfoLayout.setVisibility(View.GONE);
                accountInfoText.setVisibility(View.VISIBLE);
            } else {
                statusText.setText(R.string.dropbox_is_connected);
                providerInfoLayout.setVisibility(View.VISIBLE);
                accountInfoText.setVisibility(View.GONE);
            }
        } else {
            String dropboxToken = null;
            // The flag is cleared before the token is read, so the token is checked only on the
            // first resume after OAuth was launched.
            if (dropboxAuthStarted) {
                dropboxAuthStarted = false;
                dropboxToken = Auth.getOAuth2Token();
                // A null or empty token means the OAuth flow did not finish, so nothing is stored
                // and the chooser is shown below.
                if (dropboxToken != null && dropboxToken.length() > 0) {
                    Preferences.setSelectedSyncProvider(SyncProvider.DROPBOX.toString());
                    Preferences.setDropboxAccessToken(dropboxToken);
                    Preferences.setDropboxTokenError(false);
                    Preferences.setDropboxLinked(true);
                    Preferences.setCloudAutoSync(true);
                }

            }
            if (dropboxToken != null && dropboxToken.length() > 0) {
                isConnected = true;
                showDisconnectButton();
                statusText.setText(R.string.dropbox_is_connected);
                providerInfoLayout.setVisibility(View.VISIBLE);
                accountInfoText.setVisibility(View.GONE);
            } else {
                showProviderChooser();
                providerInfoLayout.setVisibility(View.VISIBLE);
                accountInfoText.setVisibility(View.GONE);
            }
        }
        updateEnabledState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreateView.
        outState.putBoolean("dropbox_auth_started_key", dropboxAuthStarted);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the radio ids to the Consts flags, the reverse of the mapping in loadPreferences.
        switch(checkedId) {
            case R.id.provider2_radio:
                savePreference(2, Consts.flagTwo);
                break;
            case R.id.provider1_radio:
                savePreference(2, Consts.flagOne);
                break;
        }
    }

    /***
     * Save preferences for the user interface
     *
     * 1 - recording checkbox state
     * 2 - sync option value
     * 5 - encryption checkbox state
     *
     * @param step - which preference to save
     */
    private void savePreference(int step, int value) {
        if(step == 1) {
            Preferences.setDropboxLeaveCopy(recordingCheckBox.isChecked());
        }
        else if(step == 2)
        {
            Preferences.setCloudOptionType(value);
        }
        else if(step == 5) {
            Preferences.setCloudAutoSync(encryptionCheckBox.isChecked());
        }
    }

    /**
     * Resets the status area to the unconnected state without touching Preferences or isConnected.
     */
    private void showProviderChooser() {
        statusText.setText(R.string.nosync_selected_text);
        disconnectButton.setVisibility(View.GONE);
        chooseProviderButton.setVisibility(View.VISIBLE);
        providerInfoLayout.setVisibility(View.VISIBLE);
        accountInfoText.setVisibility(View.GONE);
    }

    private void showDisconnectButton() {
        disconnectButton.setVisibility(View.VISIBLE);
        chooseProviderButton.setVisibility(View.GONE);
    }
}
