/*
 * Tracks a call from numeric states. On an idle state, unless one was already handled since the
 * last ringing or offhook state, it passes a new AfterCallCustomView and the context to
 * Calldorado.j. The static inCall flag records that an offhook state was seen and is cleared on
 * that idle. The per-instance alreadyCalled flag makes further idle states do nothing until a
 * ringing or offhook state resets it.
 */
package com.zenrelix.voicerecorder.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calldorado.Calldorado;
import com.zenrelix.voicerecorder.ui.AfterCallCustomView;
import com.zenrelix.voicerecorder.util.LogConfig;

/***************************************************************
 * MyPhoneListener: Class that listens to phone calls
 ***************************************************************/
public class MyPhoneListener
{

    //context
    private final Context context;
    /**
     * Public and static, so any code can read it. It is set by the first offhook state of a call
     * and cleared after the following idle.
     */
    public static boolean inCall = false;
    /**
     * Set by the first handled idle state, so duplicate idle broadcasts do nothing.
     */
    boolean alreadyCalled = false;


    /***************************************************************
     * MyPhoneListener: Constructor
     * @param context Context
     ***************************************************************/
    public MyPhoneListener(Context context)
    {
        if(LogConfig.verboseEnabled) {
            Log.d("MyPhoneListener", "MyPhoneListener constructor");
        }
        this.context = context;
    }


    /***************************************************************
     * onCallStateChanged: Called when the state of the phone changes
     ***************************************************************/
    public void onCallStateChanged(int state)
    {
        /**
         * call state numbers
         *  0=CallState.STATE_IDLE
         *  1=CallState.STATE_RINGING
         *  2=CallState.STATE_OFFHOOK
         */
        try {
            if (LogConfig.verboseEnabled) {
                Log.d("MyPhoneListener", "MyPhoneListener::onCallStateChanged state:" + state);
            }
            // Matching on TelephonyManager constants works because CallBroadcastReceiver passes
            // the same numbers those constants hold.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (LogConfig.verboseEnabled) {
                        Log.d("MyPhoneListener", "CALL_STATE_RINGING");
                    }
                    //phone ringing
                    alreadyCalled = false;
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    alreadyCalled = false;
                    //active
                    if (inCall) {
                        if (LogConfig.verboseEnabled) {
                            Log.d("MyPhoneListener", "CALL_STATE_OFFHOOK, ALREADY CALLED");
                        }
                        break;
                    }
                    if (LogConfig.verboseEnabled) {
                        Log.d("MyPhoneListener", "CALL_STATE_OFFHOOK");
                    }
                    inCall = true;
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    if (LogConfig.verboseEnabled) {
                        Log.d("MyPhoneListener", "CALL_STATE_IDLE, incall:" + inCall);
                    }
                    // For example, ringing, offhook, idle, idle hands over the view once, and the
                    // second idle stops here.
                    if (alreadyCalled) {
                        if (LogConfig.verboseEnabled) {
                            Log.d("MyPhoneListener", "CALL_STATE_IDLE, ALREADY CALLED");
                        }
                        break;
                    }
                    alreadyCalled = true;
                    // Both branches make the same call, so a call that was never answered gets the
                    // view too. Only the answered path clears inCall, which is already false
                    // otherwise.
                    if (inCall == false) {
                        if (LogConfig.verboseEnabled) {
                            Log.d("MyPhoneListener", "CALL_STATE_IDLE, NOT IN CALL");
                        }
                        Calldorado.j(context, new AfterCallCustomView(context));
                        break;
                    } else {
                        Calldorado.j(context, new AfterCallCustomView(context));
                    }
                    inCall = false;
                    break;
            }
        } catch (Exception e) {
            Log.e("MyPhoneListener", "", e);
        }
    }
}
