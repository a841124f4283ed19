/*
 * Lets the user pick a sync provider from a single-choice list and reports only the provider,
 * through a single confirm button. The button starts disabled and a tap on a row checks it and
 * enables the button. Position 0 maps to Google Drive and any other position to Dropbox. Unlike
 * the variant with a frequency, this one closes with plain dismiss.
 */
package com.zenrelix.voicerecorder.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.files.SyncProvider;
import com.zenrelix.voicerecorder.ui.adapters.SyncProviderAdapter;

public class SyncProviderDialogSettings extends DialogFragment {
    private ListView providerList = null;
    private OnSyncProviderListener listener;

    public interface OnSyncProviderListener{
        public void onProviderSelected(SyncProvider provider);
    }

    View dialogView;

    /**
     * Tapping row 0 and confirming reports GOOGLE_DRIVE; with no listener set the dialog still
     * closes.
     */
    private void onConfirmClick(View view) {
        if(listener != null) {
            SyncProvider provider;
            if(providerList.getCheckedItemPosition() ==0) {
                provider = SyncProvider.GOOGLE_DRIVE;
            } else {
               provider = SyncProvider.DROPBOX;
            }
            listener.onProviderSelected(provider);
        }
        dismiss();
    }

    /**
     * Only position is used; it is checked explicitly so the confirm handler reads the tapped row.
     */
    private void onItemSelected(Button confirmButton, AdapterView parent, View view, int position, long id) {
        providerList.setItemChecked(position, true);
        confirmButton.setEnabled(true);
    }

    public static SyncProviderDialogSettings newInstance() {
        SyncProviderDialogSettings f = new SyncProviderDialogSettings();
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // The content view is built by calling onCreateView directly, and onViewCreated is then
        // called by hand.
        dialogView = onCreateView(inflater, null, savedInstanceState);
        builder.setView(dialogView);
        onViewCreated(dialogView, savedInstanceState);
        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_service_dialog_settings, null);
        providerList = view.findViewById(R.id.settingsServicesList);
        // In single-choice mode at most one row is checked, and INVALID_POSITION means none.
        providerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        SyncProviderAdapter adapter = new SyncProviderAdapter(getActivity());
        providerList.setAdapter(adapter);

        // The layout must contain this button, since the item listener and the block below use it
        // without a null check.
        Button confirmButton = view.findViewById(R.id.confirmButton);
        if(confirmButton != null) {
            confirmButton.setOnClickListener(v -> SyncProviderDialogSettings.this.onConfirmClick(v));
        }
        providerList.setOnItemClickListener((parent, view1, position, id) -> {
            SyncProviderDialogSettings.this.onItemSelected(confirmButton, parent, view1, position, id);
        });


        // A freshly inflated list has no checked row, so confirming is normally blocked until a
        // row is tapped.
        if(providerList.getCheckedItemPosition() == AdapterView.INVALID_POSITION) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }

        return view;
    }

    public void setListener(OnSyncProviderListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView() {
        return dialogView;
    }
}
