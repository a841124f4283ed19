/*
 * Exit confirmation screen that returns RESULT_OK when the user confirms and RESULT_CANCELED
 * otherwise. On creation it shows an interstitial ad unless MainAppData's stored flag is set.
 * Confirming also releases the native exit ad before finishing.
 */
package com.zenrelix.voicerecorder.ui.dialogs;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.ads.CalldoradoInterstitialAd;
import com.zenrelix.voicerecorder.ads.GoogleNativeExitAd;
import com.zenrelix.voicerecorder.util.MainAppData;

public class ExitDialogActivity extends AppCompatActivity {

    private AdView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by back press, or by any path other than the yes button,
        // reports a cancel to the caller.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_exit);

        findViewById(R.id.button_no).setOnClickListener(cancelClickListener);
        findViewById(R.id.button_yes).setOnClickListener(confirmClickListener);
        if (!MainAppData.getInstance().isStoredFlag()) {
            CalldoradoInterstitialAd.getInstance().showAd(this);
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }



    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_OK);

            // The native exit ad is released only on the yes path; cancelling leaves it in place.
            GoogleNativeExitAd.getInstance().release();
            finish();
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            // An exception from finish() is caught and ignored here.
            try {
                finish();
            } catch(Exception e) {

            }
        }
    };

}
