/*
 * Binder returned to bound clients that reaches PlayService through a weak reference; getService
 * returns null before setService or once the service is collected.
 */
package com.zenrelix.voicerecorder.audio;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class PlayBinder extends Binder {
	private WeakReference serviceRef;

	public PlayService getService() {
		return (serviceRef == null) ? null : (PlayService)this.serviceRef.get();
	}

	public void setService(PlayService service) {
		this.serviceRef = new WeakReference(service);
	}
}
