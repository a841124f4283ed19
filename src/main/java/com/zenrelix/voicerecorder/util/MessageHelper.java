package com.zenrelix.voicerecorder.util;

import android.widget.Toast;

import com.zenrelix.voicerecorder.App;

public class MessageHelper {

	/**
	 * Shows a long toast through the App instance, using the given string resource.
	 */
	public static void showToast(int resourceId) {
		Toast.makeText(App.getInstance(), App.getInstance().getString(resourceId), Toast.LENGTH_LONG).show();
	}
}
