/*
 * First wizard page: inflates its layout, keeps the host activity as its WizardListener and makes
 * the privacy box clickable. A click restyles the box and the header, swaps the title to the
 * weulatitle string and opens the privacy policy page in whatever app handles a view intent.
 */
package com.zenrelix.voicerecorder.wizard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrelix.voicerecorder.R;

public class WizardPage1Fragment extends Fragment {

    WizardListener listener;
    LinearLayout privacyLayout;
    TextView titleText;
    TextView subtitleText;
    TextView bodyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout params from the container are not applied at
        // inflation.
        View v = inflater.inflate(R.layout.wizard_page1_layout, null);
        // The host is cast to WizardActivityNew, so putting this fragment in another activity
        // throws ClassCastException.
        listener = (WizardActivityNew)getActivity();

        privacyLayout = v.findViewById(R.id.privacy_layout);
        privacyLayout.setOnClickListener(privacyClickListener);
        titleText = v.findViewById(R.id.header_title);
        subtitleText = v.findViewById(R.id.header_subtitle);
        bodyText = v.findViewById(R.id.privacy_text);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // These style changes stay after the viewer returns, since nothing here resets them.
            privacyLayout.setBackgroundResource(R.drawable.wizard_privacy_opened);
            bodyText.setTextColor(getResources().getColor(R.color.gray));
            titleText.setTextColor(getResources().getColor(R.color.whiteOffset));
            titleText.setText(getResources().getString(R.string.weulatitle));
            subtitleText.setTextColor(getResources().getColor(R.color.whiteOffset));
            String url = "http://www.recorder-app.example/privacypolicy.html";
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    };


}
