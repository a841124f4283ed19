/*
 * Pager adapter that builds a new fragment for each wizard page by position: 0 gives page 1, 1
 * gives page 2 and 2 gives page 3.
 */
package com.zenrelix.voicerecorder.wizard;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class WizardPageAdapter extends FragmentStateAdapter {
    /**
     * getItemCount reports this value, and createFragment has fragments only for positions 0 to 2,
     * returning null for any other.
     */
    public static int PAGE_COUNT= 3;
    Context context;

    public WizardPageAdapter(FragmentActivity fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new WizardPage1Fragment();
        } else if (position == 1) {
            return new WizardPage2Fragment();
        } else if (position == 2) {
            return new WizardPage3Fragment();
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return PAGE_COUNT;
    }

}
