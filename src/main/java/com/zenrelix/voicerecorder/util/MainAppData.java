/*
 * One lazily created shared object that holds in-memory flags for recording, playback and UI
 * state. It forwards other settings, such as first run, Google Drive session data, wizard state
 * and the stored flag, to Preferences. The in-memory fields start at their declared defaults and
 * are lost with the process, while the Preferences-backed ones are read fresh on each call.
 * computeSignal turns a buffer of audio samples into a SampleDigest through PitchView, hands it to
 * the registered signal listener and returns its level.
 */
package com.zenrelix.voicerecorder.util;

import android.content.Context;
import android.util.Log;

import com.zenrelix.voicerecorder.ui.PitchView;
import com.zenrelix.voicerecorder.ui.SampleDigest;

public class MainAppData {
    
    /**
     * Static, unlike the other flags, so the class itself holds this value; the instance methods
     * only read and write it.
     */
    private static boolean sharedEnabled = true;

    private static MainAppData instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static MainAppData getInstance(){
        if(instance == null) {
            instance = new MainAppData();
        }
        return instance;
    }

    public interface WaveformDataListener {
    }

    public interface SignalDataListener {
        void onSignalData(SampleDigest digest);
    }

    private WaveformDataListener waveformListener = null;
    private SignalDataListener signalListener = null;

    /**
     * Default scale until setDisplayScale replaces it; adVisible starts true and every other flag
     * starts false.
     */
    private double displayScale =  25;
    private boolean micActive = false;
    private boolean adVisible = true;
    private boolean stopping = false;
    private boolean active = false;
    private boolean recordingPaused = false;
    private boolean autoPauseRestart = false;
    private boolean updateDuration = false;
    private boolean progressDialogShown = false;
    private boolean activityPaused = false;
    private boolean animation = false;
    private boolean playServiceActive = false;
    private boolean playing = false;
    private boolean playbackPaused = false;

    /**
     * Only one listener of each kind is held. A new one replaces the old, and null removes it so
     * computeSignal skips the callback.
     */
    public void setSignalListener(SignalDataListener listener) {
        signalListener = listener;
    }

    public void setWaveformListener(WaveformDataListener listener) {
        waveformListener = listener;
    }

    /**
     * These setters and the matching getters keep nothing in this object; each call goes straight
     * to Preferences, some with the Context and some without.
     */
    public void setFirstTime(boolean value) {
        Preferences.setFirstTime(value);
    }

    public void setGdriveSessionData(Context context, String value) {
        Preferences.setGdriveSessionData(context, value);
    }

    public void setGdriveSessionUri(Context context, String value) {
        Preferences.setGdriveSessionUri(context, value);
    }

    public void setWizardFinished(Context context, boolean value) {
        Preferences.setWizardFinished(context, value);
    }

    public void markGdriveRestApiNotFirstTime(Context context) {
        Preferences.markGdriveRestApiNotFirstTime(context);
    }

    public void setDisplayScale(double value) {
        displayScale = value;
    }

    public void setMicActive(boolean value) {
        micActive = value;
    }

    public void setAdVisible(boolean value) {
        adVisible = value;
    }

    public void setStopping(boolean value) {
        stopping = value;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public void setRecordingPaused(boolean value) {
        recordingPaused = value;
    }

    public void setAutoPauseRestart(boolean value) {
        autoPauseRestart = value;
    }

    public void setUpdateDuration(boolean value) {
        updateDuration = value;
    }

    /**
     * The stored flag is written and read through Preferences' premium setting.
     */
    public void setStoredFlag(boolean value) {
        Preferences.setPremium(value);
    }

    public void setProgressDialogShown(boolean value) {
        progressDialogShown = value;
    }

    public void setActivityPaused(boolean value) {
        activityPaused = value;
    }

    public void setSharedEnabled(boolean enabled) {
        sharedEnabled = enabled;
    }

    public boolean isSharedEnabled() {
        return sharedEnabled;
    }

    public void setAnimation(boolean value) {
        animation = value;
    }

    public boolean isAnimation() {
        return animation;
    }

    public void setPlayServiceActive(boolean value) {
        playServiceActive = value;
    }

    public boolean isPlayServiceActive() {
        return playServiceActive;
    }

    /**
     * Returns the same value as isPlayServiceActive.
     */
    public boolean hasActiveSession() {
        return playServiceActive;
    }

    public void setPlaying(boolean value) {
        playing = value;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaybackPaused(boolean value) {
        playbackPaused = value;
    }

    public boolean isPlaybackPaused() {
        return playbackPaused;
    }

    public boolean isGdriveRestApiFirstTime(Context context) {
        return Preferences.isGdriveRestApiFirstTime(context);
    }

    public String getGdriveSessionData(Context context) {
        return Preferences.getGdriveSessionData(context);
    }

    public String getGdriveSessionUri(Context context) {
        return Preferences.getGdriveSessionUri(context);
    }

    public double getDisplayScale() {
        return displayScale;
    }

    public boolean isWizardFinished(Context context) {
        return Preferences.isWizardFinished(context);
    }

    public boolean isStoredFlag() {
        return Preferences.isPremium();
    }

    public boolean isActivityPaused() {
        return activityPaused;
    }

    public boolean isAutoPauseRestart() {
        return autoPauseRestart;
    }

    public boolean isProgressDialogShown() {
        return progressDialogShown;
    }

    public boolean isUpdateDuration() {
        return updateDuration;
    }

    public boolean isFirstTime() {
        return Preferences.isFirstTime();
    }

    public boolean isRecordingPaused() {
        return recordingPaused;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isMicActive() {
        return micActive;
    }

    public boolean isStopping() {
        return stopping;
    }

    /**
     * Builds a digest of the samples, gives it to the signal listener if one is set, and returns
     * its level. Returns -1 if anything goes wrong, including an exception thrown by the
     * listener.
     */
    public double computeSignal(short[] buffer, int sampleCount) {
        // Stays -1 when computeDigest or getLevel throws; the catch takes any Throwable, Errors
        // included.
        double signal = -1;
        try {
            SampleDigest data = PitchView.computeDigest(buffer, sampleCount);
            if (signalListener != null) {
                // The listener runs synchronously on the caller's thread, before the level is
                // read, so a slow listener delays the caller.
                signalListener.onSignalData(data);
            }
            signal = data.getLevel();
        } catch (Throwable t) {
            Log.e("", "newSignalData", t);
        }
        return signal;
    }
}
