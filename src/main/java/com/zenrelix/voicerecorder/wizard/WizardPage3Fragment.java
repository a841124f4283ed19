/*
 * Third wizard page: inflates its layout with no parent and keeps the host activity as its
 * listener. The activity sets the end text and the button that completes the wizard.
 */
package com.zenrelix.voicerecorder.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrelix.voicerecorder.R;

public class WizardPage3Fragment extends Fragment {

    WizardListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_page3_layout, null);
        listener = (WizardActivityNew)getActivity();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
