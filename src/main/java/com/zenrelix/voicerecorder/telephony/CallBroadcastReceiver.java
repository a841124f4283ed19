/*
 * Receives phone-state broadcasts and forwards the call state as a number (ringing 1, idle 0,
 * offhook 2) to a single MyPhoneListener shared through a static field. The listener is created on
 * the first broadcast, and its state carries over from one broadcast to the next.
 */
package com.zenrelix.voicerecorder.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenrelix.voicerecorder.util.Crashlytics;
import com.zenrelix.voicerecorder.util.LogConfig;

public class CallBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Static so that the listener and its call-tracking flags are kept across separate onReceive
     * calls and receiver instances.
     */
    private static MyPhoneListener phoneListener = null;

    private static void initPhoneListener(Context context) {
        if(phoneListener == null) {
            try {
                // If construction throws, the field stays null and the next broadcast tries again.
                phoneListener = new MyPhoneListener(context);
            } catch (Throwable e) {
                Log.e("CallBroadcastReceiver", "createMyPhoneListener err", e);
                Crashlytics.recordException(e);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(LogConfig.verboseEnabled) {
            Log.d("CallBroadcastReceiver", "CallBroadcastReceiver::onReceive intent:" + intent.getExtras());
        }

        initPhoneListener(context);
            if (intent.getAction().equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
            {
                // A missing extra and any state string other than the three handled below are
                // ignored.
                String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                /**
                 * call state numbers
                 *  0=CallState.STATE_IDLE
                 *  1=CallState.STATE_RINGING
                 *  2=CallState.STATE_OFFHOOK
                 */
                if (stateStr != null)
                {
                    if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING))
                    {
                        phoneListener.onCallStateChanged(1);
                    }
                    else if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE))
                    {
                        phoneListener.onCallStateChanged(0);
                    }
                    else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                    {
                        phoneListener.onCallStateChanged(2);
                    }
                }
            }

    }

}
