/*
 * Turns the extras of a received Intent into Message codes sent to a Handler held weakly, so the
 * receiver does not keep that Handler alive. One Intent can produce several messages, checked in a
 * fixed order: payment change, then ad state or sync status, then entities created, then upload
 * failure. Nothing is sent once the Handler has been collected.
 */
package com.zenrelix.voicerecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.zenrelix.voicerecorder.util.Consts;

import java.lang.ref.WeakReference;

public class FinishBroadcastReceiver extends BroadcastReceiver {

    /**
     * This is a raw WeakReference, hence the cast to Handler when it is read.
     */
    private final WeakReference handlerRef;

    public FinishBroadcastReceiver(Handler handler) {
        super();
        handlerRef = new WeakReference<>(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Handler handler = (Handler) handlerRef.get();
        if (handler == null) {
            return;
        }
        int paymentStatus  = intent.getIntExtra("payment_status_change", 0);
        if (paymentStatus == 1) {
            Message message = new Message();
            message.what = Consts.statusCodeSix;
            handler.sendMessage(message);
        }

        // Exactly one of these three branches sends a message, so every Intent that gets here
        // produces at least one message. When no relevant extra is present, that message has a
        // what of 0.
        int adState = intent.getIntExtra("ad_status_change", 0);
        if (adState == 1) {
            Message message = new Message();
            message.what = Consts.restoreProgressCode;
            handler.sendMessage(message);
        } else if (adState == 2) {
            Message message = new Message();
            message.what = Consts.syncStatusCode;
            handler.sendMessage(message);
        } else {
            int headerSync = intent.getIntExtra("sync_status", 0);
            int position = intent.getIntExtra("position", -1);
            int index = intent.getIntExtra("index", -1);
            // The sync_status value itself becomes the message code, with position in arg1 and
            // index in arg2, each -1 when absent.
            if (headerSync > 0) {
                Message message = new Message();
                message.what = headerSync;
                message.arg1 = position;
                message.arg2 = index;
                handler.sendMessage(message);

            } else {
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            }
        }
        int dbEntitiesCreated  = intent.getIntExtra("db_entities_created", 0);
        if (dbEntitiesCreated == 1) {
            Message message = new Message();
            message.what = Consts.syncPlusStatusCode;
            handler.sendMessage(message);
        }

        int uploadFailed  = intent.getIntExtra("upload_failed", 0);
        if (uploadFailed == 1) {
            Message message = new Message();
            message.what = Consts.syncPlusResetCode;
            handler.sendMessage(message);
        }
    }
}
