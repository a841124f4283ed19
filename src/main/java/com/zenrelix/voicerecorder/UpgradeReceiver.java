package com.zenrelix.voicerecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrelix.voicerecorder.files.UpgradeMoveFilesService;

/*
Starts moving recordings from the old storage folders to the new location.
 */
public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("UPGRADERECEIVEr", "running this");
        // Hands the work to the service so file moves do not run on the receiver's main thread.
        UpgradeMoveFilesService.enqueueUpgrade(context);
    }
}
