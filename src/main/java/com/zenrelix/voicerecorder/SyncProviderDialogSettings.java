/*
 * A single-button version of the provider picker, inflated from the settings layout. Picking a
 * list row checks it and enables the choose button. A click reports the provider to the listener
 * (position 0 as GOOGLE_DRIVE, otherwise DROPBOX) without any ask frequency, and then dismisses
 * the dialog.
 */
package com.zenrelix.voicerecorder;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class SyncProviderDialogSettings extends DialogFragment {
    private ListView list = null;

    public static final String TAG = "SyncProviderDialogSettings";

    public static SyncProviderDialogSettings newInstance() {
        SyncProviderDialogSettings progressDialog = new SyncProviderDialogSettings();
        return progressDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Optional; when it is null, choosing only closes the dialog.
     */
    private OnSyncProviderListener callBack;
    public interface OnSyncProviderListener {
        public void onProviderSelected(final SyncProvider provider);
    }

    public void setListener(OnSyncProviderListener onSyncProviderSetListener) {
        callBack = onSyncProviderSetListener;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Drops the title bar; this must happen before the content view is attached.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = layoutInflater.inflate(R.layout.sync_provider_dialog_settings, null);
        list = (ListView)rootView.findViewById(R.id.settings_provider_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        SyncProviderAdapter adapter = new SyncProviderAdapter(getActivity());
        list.setAdapter(adapter);

        final Button onceBtn = (Button)rootView.findViewById(R.id.chooseBtn);
        if (onceBtn != null) {
            onceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)  {
                    if (callBack != null) {
                        // A checked position of 0 gives GOOGLE_DRIVE and anything else gives
                        // DROPBOX; the button stays disabled while nothing is checked.
                        callBack.onProviderSelected(list.getCheckedItemPosition() == 0 ? SyncProvider.GOOGLE_DRIVE : SyncProvider.DROPBOX);
                    }
                    dismiss();
                }

            });
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Marks the row as the single choice and enables the choose button.
                list.setItemChecked(i, true);
                onceBtn.setEnabled(true);
            }
        });

        // The button starts disabled when nothing is checked, so the user must pick a row before
        // confirming.
        if (list.getCheckedItemPosition() == -1) {
            onceBtn.setEnabled(false);
        }else{
            onceBtn.setEnabled(true);
        }

        return rootView;
    }

}
