/*
 * Turns broadcast intents into Handler messages. A payment_status_change extra of 1 sends
 * NOTIFY_PAYMENT_STATUS_CHANGE. Otherwise a positive sync_status is sent as the message code, with
 * position in arg1 and index in arg2, and any other value sends code 0.
 */
package com.zenrelix.voicerecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class FinishBroadcastReceiver  extends BroadcastReceiver {

	/**
	 * Held weakly so the receiver does not keep the handler alive; once the handler is collected,
	 * broadcasts are dropped.
	 */
	private final WeakReference<Handler> handlerRef;
	
	public FinishBroadcastReceiver( Handler h ) {
		handlerRef = new WeakReference<Handler>(h);
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Handler h = this.handlerRef.get();
		if (h != null)  {
			 int paymentStatus = intent.getIntExtra("payment_status_change", 0);
			 if (paymentStatus == 1) {
				 Message  msg = new Message();
				 msg.what=Consts.NOTIFY_PAYMENT_STATUS_CHANGE;
				 h.sendMessage(msg);
			 } else {
				 int result = intent.getIntExtra("sync_status",0);
				 int position = intent.getIntExtra("position", -1);
				 int index = intent.getIntExtra("index", -1);

				 if (result > 0) {
					 Message  msg = new Message();
					 msg.what=result;
					 msg.arg1=position;
					 msg.arg2=index;
					 h.sendMessage(msg);
				 } else {
					 Message msg = new Message();
					 msg.what = 0;
					 h.sendMessage(msg);
				 }
			 }
		}

	}
}
