/*
 * Second wizard page: inflates its layout with no parent and keeps the host, cast to
 * WizardActivityNew, as its listener. The activity's own views carry the permissions text.
 */
package com.zenrelix.voicerecorder.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrelix.voicerecorder.R;

public class WizardPage2Fragment extends Fragment {

    WizardListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_page2_layout, null);
        listener = (WizardActivityNew)getActivity();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
