package com.zenrelix.voicerecorder.ui.fragments;

/**
 * Notified with the position of the page just selected.
 */
public interface PageSelectedInterface {
    void onPageSelected(int position);
}
