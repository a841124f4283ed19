package com.zenrelix.voicerecorder.ui.adapters;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.zenrelix.voicerecorder.R;

/**
 * Single-choice rows of the cloud providers, in SyncProvider order: position 0 is Google Drive and
 * position 1 is Dropbox.
 */
public class SyncProviderAdapter extends ArrayAdapter<String> {

    public SyncProviderAdapter(Activity activity) {
        // The order must match the positions named above. Reordering these strings changes which
        // provider each row stands for.
        super(activity, android.R.layout.simple_list_item_single_choice, new String[] {
                activity.getString(R.string.google_drive), activity.getString(R.string.dropbox)});
    }
}
