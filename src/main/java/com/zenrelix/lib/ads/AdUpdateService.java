/*
 * Fetches the ad keyword list from AdmobWrapper.KEYWORD_URL on a background thread and saves it
 * with AdsSettingsHolder.setKeywords, which also records the fetch time. A static flag checked
 * under sLock keeps a second thread from starting while one is running. The thread clears the flag
 * and stops the service whether or not the request worked.
 */
package com.zenrelix.lib.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenrelix.lib.rest.RequestMethod;
import com.zenrelix.lib.rest.RestClient;

import java.net.HttpURLConnection;

public class AdUpdateService extends Service implements Runnable {

	private static Object sLock = new Object();
	private static boolean sThreadRunning = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		synchronized (sLock) {
			if (!sThreadRunning) {
				sThreadRunning = true;
				Thread thread = new Thread(this);
				thread.start();
			}
		}
	}

	@Override
	public void run() {
		try {
			RestClient client = new RestClient(AdmobWrapper.KEYWORD_URL.toString());
			client.Execute(RequestMethod.GET);

			int responseCode = client.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String response = client.getResponse();
				AdsSettingsHolder.setKeywords(this, response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This line is reached even when the request throws, because the catch swallows every
		// exception, so a failed fetch does not block later starts.
		sThreadRunning = false;
		stopSelf();
	}
}
