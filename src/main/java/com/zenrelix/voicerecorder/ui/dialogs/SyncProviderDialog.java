/*
 * Shows the sync providers in a single-choice list and reports the chosen provider together with
 * whether to ask just once or always. Both confirm buttons start disabled and are enabled when the
 * user taps a row, which also marks it checked. Position 0 maps to Google Drive and any other
 * position to Dropbox. The just-once button goes through onConfirmClick with JUST_ONCE, while the
 * always button does the same mapping inline with ALWAYS. Either way the dialog is dismissed with
 * state loss allowed, even when no listener has been set through setListener.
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
import com.zenrelix.voicerecorder.audio.AskFrequency;
import com.zenrelix.voicerecorder.files.SyncProvider;
import com.zenrelix.voicerecorder.ui.adapters.SyncProviderAdapter;

public class SyncProviderDialog extends DialogFragment {
    /**
     * Assigned in onCreateView; both confirm paths read the checked row from it.
     */
    private ListView providerList = null;
    private OnSyncProviderListener listener;

    public interface OnSyncProviderListener{
        public void onProviderSelected(SyncProvider provider, AskFrequency frequency);
    }

    View dialogView;

    /**
     * Tapping row 1 and then the just-once button reports DROPBOX with JUST_ONCE; every nonzero
     * row maps to DROPBOX.
     */
    private void onConfirmClick(View view) {
        if(listener != null) {
            SyncProvider provider;
            if(providerList.getCheckedItemPosition() ==0) {
                provider = SyncProvider.GOOGLE_DRIVE;
            } else {
               provider = SyncProvider.DROPBOX;
            }
            listener.onProviderSelected(provider, AskFrequency.JUST_ONCE);
        }
        // Dismissing with state loss allowed also works after the host has saved its state.
        dismissAllowingStateLoss();
    }

    /**
     * Only position is used; checking it explicitly makes getCheckedItemPosition return the tapped
     * row.
     */
    private void onItemSelected(Button confirmButton, Button confirmJustOnceButton, AdapterView parent, View view, int position, long id) {
        providerList.setItemChecked(position, true);
        confirmButton.setEnabled(true);
        confirmJustOnceButton.setEnabled(true);
    }

    public static SyncProviderDialog newInstance() {
        SyncProviderDialog f = new SyncProviderDialog();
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
        View view = inflater.inflate(R.layout.select_service_dialog, null);

        providerList = view.findViewById(R.id.servicesList);
        // In single-choice mode getCheckedItemPosition gives the one checked row, or
        // INVALID_POSITION when no row is checked.
        providerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        SyncProviderAdapter adapter = new SyncProviderAdapter(getActivity());
        providerList.setAdapter(adapter);

        Button confirmJustOnceButton = view.findViewById(R.id.confirmJustOnceButton);
        if(confirmJustOnceButton != null) {
            confirmJustOnceButton.setOnClickListener(v -> {
                SyncProviderDialog.this.onConfirmClick(v);
            });
        }

        Button confirmButton = view.findViewById(R.id.alwaysButton);
        if(confirmButton != null) {
            // Performs the same mapping as onConfirmClick but reports ALWAYS.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        SyncProvider provider;
                        if(providerList.getCheckedItemPosition() ==0) {
                            provider = SyncProvider.GOOGLE_DRIVE;
                        } else {
                            provider = SyncProvider.DROPBOX;
                        }
                        listener.onProviderSelected(provider, AskFrequency.ALWAYS);
                    }
                    dismissAllowingStateLoss();
                }
            });
        }

        // Captures both buttons, so the layout must contain both: they are enabled here and below
        // without null checks.
        providerList.setOnItemClickListener((parent, view1, position, id) -> {
            SyncProviderDialog.this.onItemSelected(confirmButton, confirmJustOnceButton, parent, view1, position, id);
        });

        // A freshly inflated list has no checked row, so both buttons normally start disabled.
        if(providerList.getCheckedItemPosition() == AdapterView.INVALID_POSITION) {
            confirmButton.setEnabled(false);
            confirmJustOnceButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
            confirmJustOnceButton.setEnabled(true);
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
