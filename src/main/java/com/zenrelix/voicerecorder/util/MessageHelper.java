package com.zenrelix.voicerecorder.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenrelix.voicerecorder.App;

public class MessageHelper {

	/**
	 * Shows a long toast through the App instance, using the given string resource. It is posted
	 * to the main thread, since AudioIn calls this from its recording thread.
	 */
	public static void showToast(final int resourceId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(App.getInstance(), App.getInstance().getString(resourceId), Toast.LENGTH_LONG).show();
			}
		});
	}
}
