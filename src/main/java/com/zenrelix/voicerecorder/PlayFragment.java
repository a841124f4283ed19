/*
 * Shows the playback screen for one recording, with a play/pause button, a seek bar and elapsed
 * and total time labels, and turns user actions into PlayService commands sent through runService.
 * The service reports back through static methods (onPrepared, updateSeekBar,
 * pause/resume/stopFromNotification, onCompletion). These reach the fragment only through the
 * static instance field, which is set in onResume and cleared in onPause, so updates that arrive
 * while the fragment is not resumed are dropped. The paused and firstTime flags start from the
 * arguments built by newInstance and are kept across recreation through onSaveInstanceState.
 */
package com.zenrelix.voicerecorder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class PlayFragment extends Fragment {
    private static final String TAG = "PlayFragment";
    private static final String PAUSED = "paused";
    private static final String FIRST_TIME = "firstTime";
    /**
     * Points at the resumed fragment, or is null; every static callback checks it before touching
     * views.
     */
    public static PlayFragment instance;
    private View root = null;
    private String filePath;
    private boolean paused = false;
    private boolean finishedPlaying = false;
    private ImageView actionBtn = null;
    private SeekBar recordProgress = null;
    /**
     * True until the service reports the player prepared. While it is true, onResume starts
     * playback; once it is false, onResume closes the screen if the service is neither playing nor
     * paused.
     */
    private boolean firstTime = true;
    private TextView currentTime = null;
    private TextView totalTime = null;

    /**
     * Recording length in whole seconds, as a decimal string. onCreateView multiplies it by 1000,
     * so it must parse as an int or inflation throws NumberFormatException.
     */
    private String fileDuration = null;

    /**
     * Must be used to create the fragment, because onCreate reads every field from these arguments
     * and getArguments() would be null otherwise.
     */
    public static PlayFragment newInstance(String filePath, String duration) {
        PlayFragment f = new PlayFragment();
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        args.putBoolean("paused", false);
        args.putBoolean("finishedPlaying", false);
        args.putBoolean("firstTime", true);
        args.putString("duration", duration);
        f.setArguments(args);
        return f;
    }

    /**
     * Called from the service's progress loop with a position in milliseconds, which matches the
     * seek bar's millisecond maximum.
     */
    public static void updateSeekBar(int currentPosition) {
        if (instance != null) {
            instance.recordProgress.setProgress(currentPosition);
            instance.currentTime.setText(instance.getDurationString(currentPosition));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.play_fragment, null);
        actionBtn = (ImageView) root.findViewById(R.id.play_action_btn);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Three states: after a finished run the button restarts from the beginning with
                // START; otherwise it toggles between RESUME and PAUSE and flips the icon to show
                // the next action.
                if (finishedPlaying) {
                    Log.d(TAG, "finishedPlaying true");
                    startMediaPlayer();
                    finishedPlaying = false;
                    actionBtn.setImageResource(R.drawable.pause_btn);
                    paused = false;
                } else {
                    Log.d(TAG, "fp false");
                    if (paused) {
                        Log.d(TAG, "paused true");

                        actionBtn.setImageResource(R.drawable.pause_btn);
                        PlayService.runService(getContext(), PlayService.RESUME, filePath, -1);
                        paused = false;
                    } else {
                        Log.d(TAG, "paused false");
                        actionBtn.setImageResource(R.drawable.play_btn);
                        PlayService.runService(getContext(), PlayService.PAUSE, filePath, -1);
                        paused = true;

                    }
                }
            }
        });

        recordProgress = (SeekBar) root.findViewById(R.id.recordProgress);
        recordProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. updateSeekBar's programmatic setProgress arrives
                // with fromUser false, so the service's own position updates never come back as
                // seeks.
                if (fromUser == true) {
                    // this is when actually seekbar has been seeked to a new position
                    recordProgress.setProgress(progress);
                    // progress is in milliseconds because setMax below uses the file length in
                    // milliseconds.
                    PlayService.runService(getContext(),
                            PlayService.SEEK_TO, filePath, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }
        });

        currentTime = (TextView) root.findViewById(R.id.currentTime);
        currentTime.setText(getDurationString(0));
        totalTime = (TextView) root.findViewById(R.id.totalTime);

        // For example, a duration of "75" gives 75000 ms, which is shown as "01:15" and used as
        // the seek bar maximum.
        int fileLength = Integer.parseInt(fileDuration) * 1000;
        totalTime.setText(getDurationString(fileLength));

        recordProgress.setMax(fileLength);

        // After recreation the saved flags override the arguments, so a rotation does not restart
        // playback and the button keeps the right icon.
        if (savedInstanceState != null) {
            firstTime = savedInstanceState.getBoolean(FIRST_TIME);
            paused = savedInstanceState.getBoolean(PAUSED);
            if (paused) {
                actionBtn.setImageResource(R.drawable.play_btn);
            } else {
                actionBtn.setImageResource(R.drawable.pause_btn);
            }
        }

        return root;
    }

    public void startMediaPlayer() {
        Log.i(TAG, "RecordPlayer onCreate with data: " + filePath);
        paused = false;
        PlayService.runService(getContext(), PlayService.START, filePath, -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;

        RecListFragment.showAdditionalPadding();

        // The service's player state decides here, so the button is resynced every time the screen
        // returns.
        if (PlayService.isPaused()) {
            instance.paused = true;

            instance.actionBtn.setImageResource(R.drawable.play_btn);
        } else {
            instance.paused = false;

            instance.actionBtn.setImageResource(R.drawable.pause_btn);
        }

        // Playback ended or stopped while this fragment was not resumed, so its onCompletion pop
        // was missed and the stale screen is removed now.
        if (!firstTime && instance != null && !PlayService.isPlaying() && !PlayService.isPaused()) {
            Log.d(TAG, "Oldie...");
            instance.getActivity().getSupportFragmentManager().popBackStack();
        }

        if (firstTime) {
            // Posting defers the START command until after the current resume pass on the main
            // thread.
            root.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Starting...");
                    startMediaPlayer();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the reference keeps the service from touching this fragment's views while it is
        // paused or being destroyed.
        instance = null;
        Log.d(TAG, "PlayFragment onPause()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = getArguments().getString("filePath");
        paused = getArguments().getBoolean("paused");
        finishedPlaying = getArguments().getBoolean("finishedPlaying");
        firstTime = getArguments().getBoolean("firstTime");
        fileDuration = getArguments().getString("duration");
    }

    private static void showAd() {
        AdvertController.showInterstitial(VoiceRecorder.interstitial, VoiceRecorderApp.getInstance());
    }

    /**
     * Clearing firstTime here means a later onResume won't send START again.
     */
    public static void onPrepared() {
        if (instance != null) {
            instance.firstTime = false;
            instance.actionBtn.setImageResource(R.drawable.pause_btn);
        }
    }

    /**
     * Shares its teardown with stopFromNotification: hide the list padding, pop this screen if it
     * is resumed, then show an interstitial ad even when the fragment is not resumed.
     */
    public static void onCompletion() {
        RecListFragment.hideAdditionalPadding();

        if (instance != null) {
            instance.getActivity().getSupportFragmentManager().popBackStack();
        }
        showAd();
    }

    public static void stopFromNotification() {

        RecListFragment.hideAdditionalPadding();
        if (instance != null) {
            instance.getActivity().getSupportFragmentManager().popBackStack();
        }
        showAd();
    }

    public static void pauseFromNotification() {
        if (instance != null) {
            instance.paused = true;
            instance.actionBtn.setImageResource(R.drawable.play_btn);
        }
    }

    public static void resumeFromNotification() {
        if (instance != null) {
            instance.paused = false;
            instance.actionBtn.setImageResource(R.drawable.pause_btn);
        }
    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss once an hour is reached, dropping any
     * sub-second remainder. For example, 3725000 ms is 3725 s, which gives 1 h, 2 min and 5 s and
     * "01:02:05", while 59000 ms gives "00:59".
     */
    private String getDurationString(int durationMSeconds) {
        int totalSeconds = durationMSeconds / 1000;
        int hours = totalSeconds / (60 * 60);
        int minutes = (totalSeconds % (60 * 60)) / 60;
        int seconds = (totalSeconds % 60);

        String totalString = null;
        if (hours > 0) {
            totalString = twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds);
        } else {
            totalString = twoDigitString(minutes) + ":" + twoDigitString(seconds);
        }

        return totalString;
    }

    /**
     * Pads values below 10 with a leading zero: 0 gives "00", 7 gives "07", and 42 or 123 are
     * returned unchanged.
     */
    private String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        } else if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * Saved so that onCreateView can restore them over the original arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(FIRST_TIME, firstTime);
        outState.putBoolean(PAUSED, paused);
        super.onSaveInstanceState(outState);
    }

    private Context getMyContext() {
        if( getActivity() == null ) {
            return VoiceRecorderApp.getInstance().getApplicationContext();
        }

        return getActivity();
    }
}
