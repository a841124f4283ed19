/*
 * Fetches mediation data for an app keyword from the mediation server and saves it with
 * MediationSettingsHolder.setMediationData. runThisService acquires a shared partial wake lock
 * before starting the service, and onHandleIntent releases it in a finally block, so the device
 * stays awake until the request ends or fails. The request URL carries the URL-encoded app keyword
 * and the installed package's version name. As an IntentService, it handles queued intents one at
 * a time on a worker thread.
 */
package com.zenrelix.lib.ads;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrelix.lib.rest.RequestMethod;
import com.zenrelix.lib.rest.RestClient;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class MediationUpdateService extends IntentService {
    private static final String TAG = "MediationUpdateService";
    private static final String MEDIATION_URL_BASE = "http://ads.mediation.example/adprovider?";
    private static final String PARAM_APP_NAME = "appname=";
    private static final String PARAM_VERSION = "version=";
    private static final String APP_KEYWORD_NAME = "app_keyword_name_key";

    private static final String WAKELOCK_KEY = "MEDAITION_DATA_UPDATE_SERVICE_WAKE_LOCK";
    private static final Object LOCK = MediationUpdateService.class;
   private static PowerManager.WakeLock sWakeLock;

    public static void runThisService(Context context, String appKeyword) {
        // Creating the lock under LOCK stops two concurrent first callers from each storing a
        // separate instance in sWakeLock.
        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            }
        }
        // A wake lock counts its holds by default, so each call adds one hold, and one release in
        // onHandleIntent removes it.
        sWakeLock.acquire();

        Intent forService = new Intent(context, MediationUpdateService.class);
        forService.putExtra(APP_KEYWORD_NAME, appKeyword);
        context.startService(forService);
    }

    static void releaseWakeLock() {
        synchronized (LOCK) {
            if (sWakeLock != null && sWakeLock.isHeld()) {
                sWakeLock.release();
            }
        }
    }

    public MediationUpdateService() {
        super("MediationUpdateService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            String appKeyword = intent.getStringExtra(APP_KEYWORD_NAME);
            // A missing or empty keyword ends the intent early, and the finally block still
            // releases the wake lock.
            if (appKeyword == null || appKeyword.length() == 0) {
                return;
            }

            String url = getMediationURL(appKeyword);

            if (url == null) {
                return;
            }

            RestClient client = new RestClient(url);
            client.Execute(RequestMethod.GET);
            int responseCode = client.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = client.getResponse();

                if (!TextUtils.isEmpty(response)) {
                    // If the body is not a JSON object with "pi" and "kw", this throws
                    // JSONException, which is logged. The stored data and date stay as they were,
                    // so the next staleness check asks again.
                    MediationData mediationData = new MediationData(response);
                    MediationSettingsHolder.setMediationData(getApplicationContext(), mediationData);
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, "onHandleIntent", exception);
        } finally {
            MediationUpdateService.releaseWakeLock();
        }
    }

    public String getMediationURL(String appKeyword) {
        String url = null;

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // If versionName is null, URLEncoder.encode throws below, the generic catch logs it,
            // and null is returned, which onHandleIntent treats as nothing to fetch.
            String version = info.versionName;

            StringBuffer responseBuffer = new StringBuffer(MEDIATION_URL_BASE);

            responseBuffer.append(PARAM_APP_NAME);
            // For example, keyword "my app" and version "1.0" give the query
            // appname=my+app&version=1.0.
            responseBuffer.append(URLEncoder.encode(appKeyword, "utf-8"));
            responseBuffer.append('&');
            responseBuffer.append(PARAM_VERSION);
            responseBuffer.append(URLEncoder.encode(version, "utf-8"));

            url = responseBuffer.toString();
        } catch (UnsupportedEncodingException exception) {
            Log.e(TAG, "getMediationURL", exception);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e(TAG, "getMediationURL", exception);
        } catch (Exception exception) {
            Log.e(TAG, "", exception);
        }

        return url;
   }
}
