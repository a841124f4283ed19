/*
 * Shows a titleless dialog listing sync providers from SyncProviderAdapter in single-choice mode.
 * The "always" and "once" buttons stay disabled until an item is checked. A click then reports the
 * chosen provider and an AskFrequency of ALWAYS or JUST_ONCE to the listener set through
 * setListener, and dismisses the dialog. List position 0 is reported as GOOGLE_DRIVE and any other
 * position as DROPBOX.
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

/**
 * Dialog for choosing a cloud provider: Google Drive or Dropbox.
 */

public class SyncProviderDialog extends DialogFragment {
    private ListView list = null;

    public static final String TAG = "SyncProviderDialog";

    public static SyncProviderDialog newInstance() {
        SyncProviderDialog progressDialog = new SyncProviderDialog();
        return progressDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Optional; without it the buttons just dismiss the dialog.
     */
    private OnSyncProviderListener callBack;
    public interface OnSyncProviderListener {
        public void onProviderSelected(final SyncProvider provider, final AskFrequency askFrequency);
    }

    public void setListener(OnSyncProviderListener onSyncProviderSetListener) {
        callBack = onSyncProviderSetListener;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Removes the dialog's title bar. A window feature has to be requested before content is
        // added, so this comes before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = layoutInflater.inflate(R.layout.sync_provider_dialog, null);
        list = (ListView)rootView.findViewById(R.id.provider_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


        SyncProviderAdapter adapter = new SyncProviderAdapter(getActivity());
        list.setAdapter(adapter);


        final Button alwaysBtn = (Button)rootView.findViewById(R.id.alwaysBtn);
        if (alwaysBtn != null) {
            alwaysBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)  {
                    if (callBack != null) {
                        // Position 0 maps to GOOGLE_DRIVE and every other position, including -1
                        // for no selection, maps to DROPBOX; the disabled state keeps -1 from
                        // reaching here through the UI.
                        callBack.onProviderSelected(list.getCheckedItemPosition() == 0 ? SyncProvider.GOOGLE_DRIVE : SyncProvider.DROPBOX, AskFrequency.ALWAYS);
                    }
                    dismiss();
                }

            });
        }//if


        final Button onceBtn = (Button)rootView.findViewById(R.id.onceBtn);
        if (onceBtn != null) {
            onceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)  {
                    if (callBack != null) {
                        // Same mapping as the always button, but reports JUST_ONCE.
                        callBack.onProviderSelected(list.getCheckedItemPosition() == 0 ? SyncProvider.GOOGLE_DRIVE : SyncProvider.DROPBOX, AskFrequency.JUST_ONCE);
                    }//if
                    dismiss();
                }

            });
        }//if

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Checks the tapped row and enables both buttons.
                list.setItemChecked(i, true);
                alwaysBtn.setEnabled(true);
                onceBtn.setEnabled(true);
            }
        });

        // A freshly built list has no checked item, so both buttons start disabled; the else
        // branch covers a list that already has a checked item.
        if (list.getCheckedItemPosition() == -1) {
            alwaysBtn.setEnabled(false);
            onceBtn.setEnabled(false);
        }else{
            alwaysBtn.setEnabled(true);
            onceBtn.setEnabled(true);
        }//if

        return rootView;
    }//onCreateView


}
