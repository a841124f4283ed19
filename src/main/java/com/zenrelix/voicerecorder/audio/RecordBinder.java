/*
 * Binder that hands out the RecordService set on it through a weak reference, so getService
 * returns null before setService or once the service is collected.
 */
package com.zenrelix.voicerecorder.audio;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class RecordBinder extends Binder {

    private WeakReference serviceRef;
    public RecordService getService() {
        if (serviceRef == null) {
            return null;
        }
        return (RecordService) serviceRef.get();
    }

    public void setService(RecordService recordService) {
        serviceRef = new WeakReference(recordService);
    }
}
