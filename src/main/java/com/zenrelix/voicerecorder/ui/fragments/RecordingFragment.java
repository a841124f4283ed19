/*
 * Drives the recorder screen: a record/pause button, a stop button, a six-digit elapsed-time
 * display, a level bar, a speaker animation, a scrolling waveform and a skip-silence checkbox.
 * Button clicks only send numbered commands to RecordService; the static onRecordStarted,
 * onRecordPaused, onRecordResumed and onStopPerformed callbacks then redraw buttons and timer
 * through the static instance field. While recording, a main-looper handler reads
 * RecordService.getElapsedTime and morphs the digits, and audio data arrives through onSignalData
 * and is passed to the views on the UI thread. instance is set in onResume and cleared in onPause,
 * so the static callbacks, digit updaters and showMessage do nothing while no fragment is resumed.
 */
package com.zenrelix.voicerecorder.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.audio.AudioFileFormat;
import com.zenrelix.voicerecorder.audio.RecordManager;
import com.zenrelix.voicerecorder.audio.RecordService;
import com.zenrelix.voicerecorder.behavior.SystemBarBehavior;
import com.zenrelix.voicerecorder.ui.BlinkingTextView;
import com.zenrelix.voicerecorder.ui.NumberMorphingView;
import com.zenrelix.voicerecorder.ui.PitchView;
import com.zenrelix.voicerecorder.ui.RecordingWaveformView;
import com.zenrelix.voicerecorder.ui.SampleDigest;
import com.zenrelix.voicerecorder.ui.SignalView;
import com.zenrelix.voicerecorder.ui.SpeakerValueAnimation;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.MainAppData;
import com.zenrelix.voicerecorder.util.Preferences;

public class RecordingFragment extends Fragment implements
		MainAppData.SignalDataListener {

	/**
	 * Application context, set in onCreateView and used for broadcasts, service commands, the
	 * speaker animation and toasts.
	 */
	private Context context;
	private static final String TAG = "RecordingFragment";
	private View root = null;
	private ImageButton recordBtn;
	private ImageButton doneBtn;
	private TextView recordTxt;
	private TextView formatTxt;
	private BlinkingTextView pausedTxt;
	private FrameLayout adContainer;
	private SignalView signalView;
	private RecordingWaveformView waveformView;
	private SpeakerValueAnimation speakerAnimation;
	private NumberMorphingView hours1View;
	private NumberMorphingView hours2View;
	private NumberMorphingView minutes1View;
	private NumberMorphingView minutes2View;
	private NumberMorphingView seconds1View;
	private NumberMorphingView seconds2View;
	private CheckBox skipSilenceCb;

    /**
     * Bundle keys holding each digit view's current and next value, written in onSaveInstanceState
     * and read back in onCreateView.
     */
    private static final String CURR_SECONDS_1 = "currentSeconds1";
    private static final String NEXT_SECONDS_1 = "nextSeconds1";
    private static final String CURR_SECONDS_2 = "currentSeconds2";
    private static final String NEXT_SECONDS_2 = "nextSeconds2";

    private static final String CURR_MINUTES_1 = "currentMinutes1";
    private static final String NEXT_MINUTES_1 = "nextMinutes1";
    private static final String CURR_MINUTES_2 = "currentMinutes2";
    private static final String NEXT_MINUTES_2 = "nextMinutes2";

    private static final String CURR_HOURS_1= "currentHours1";
    private static final String NEXT_HOURS_1= "nextHours1";
    private static final String CURR_HOURS_2 = "currentHours2";
    private static final String NEXT_HOURS_2 = "nextHours2";

    /**
     * Bundle key for the checkbox state, restored in onCreateView.
     */
    private static final String SKIP_SILENCE = "skipSilence";

	/**
	 * Redraws the elapsed time from the service while recording. The digits change once a
	 * second; the view only morphs when a digit differs.
	 */
	private final Handler timerHandler = new Handler(Looper.getMainLooper());
	private final Runnable timerTick = new Runnable() {
		@Override
		public void run() {
			// The service's elapsed time is the only clock; the fragment counts nothing itself.
			updateTimer(RecordService.getElapsedTime(), false);
			// The tick reposts itself until stopTimer removes it; polling every 200 ms means a new
			// second shows at most about 200 ms late.
			timerHandler.postDelayed(this, 200L);
		}
	};

	/**
	 * The service reports every 100 ms whether the recording is held by silence.
	 */
	private final BroadcastReceiver silenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra counts as not paused and hides the label.
			showPaused(intent.getBooleanExtra("paused_status", false));
		}
	};

	/**
	 * The resumed fragment or null; the static methods reach the views only through it.
	 */
	private static RecordingFragment instance;

	public static RecordingFragment newInstance() {
		RecordingFragment f = new RecordingFragment();
		return f;
	}

	/**
	 * Rebuilds the display from the recording state, because timer updates are not drawn while
	 * the fragment is paused. The digits are restored instantly; while recording the timer then
	 * morphs them on.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MainAppData.getInstance().setSignalListener(this);
		// Set before the timer updates below, because updateTimer reaches the digit views only
		// through instance.
		instance = this;
		LocalBroadcastManager.getInstance(context).registerReceiver(silenceReceiver,
				new IntentFilter(Consts.silenceStatusAction));
		// The three checks are exclusive, and recordResumedCode is drawn as recording; a status
		// matching none of them leaves the views as they are. The checkbox is only ever ticked
		// here, from the flag in MainAppData.
		int status = RecordManager.getInstance().getStatus();
		if (status == Consts.recordStartedCode || status == Consts.recordResumedCode) {
            // An instant update places the digits at the real elapsed time rather than morphing
            // through every value since the pause.
            updateTimer(RecordService.getElapsedTime(), true);
            drawState(Consts.recordStartedCode);
            startTimer();
            if (MainAppData.getInstance().isAutoPauseRestart())
                skipSilenceCb.setChecked(true);
		}
		if (status == Consts.recordPausedCode) {
            updateTimer(RecordService.getElapsedTime(), true);
            drawState(Consts.recordPausedCode);
            showPaused(true);
            if (MainAppData.getInstance().isAutoPauseRestart())
                skipSilenceCb.setChecked(true);
		}
		if (status == Consts.defaultCode) {
			drawState(Consts.defaultCode);
			// Idle: the digits go back to their reset state.
			resetTimer();
            if (MainAppData.getInstance().isAutoPauseRestart())
                skipSilenceCb.setChecked(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// This clears the waveform listener, not the signal listener registered in onResume, which
		// stays on this fragment.
		MainAppData.getInstance().setWaveformListener(null);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(silenceReceiver);
		// Stopping the timer also stops the speaker animation.
		stopTimer();
		// Cleared last, so callbacks arriving after the pause find no fragment and draw nothing;
		// onResume rebuilds everything from the status.
		instance = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		root = inflater.inflate(R.layout.record_fragment, null);
		// The buttons at the bottom stay above the navigation bar.
		SystemBarBehavior.applyBottomInsets((LinearLayout) root);
		signalView = (SignalView) root.findViewById(R.id.signalView);
		waveformView = (RecordingWaveformView) root.findViewById(R.id.waveformView);
		speakerAnimation = new SpeakerValueAnimation(context, (ImageView) root.findViewById(R.id.speakerView),
				PitchView.getUpdateInterval(context), 1.0f);
        // Each limit is the largest value of its digit: the tens of minutes and of seconds stop at
        // 5, the rest at 9. updateDigit is given the same limits.
        hours1View = (NumberMorphingView)root.findViewById(R.id.hours1View);
        hours1View.setLimit(9);
        hours2View = (NumberMorphingView)root.findViewById(R.id.hours2View);
        hours2View.setLimit(9);
        minutes1View = (NumberMorphingView)root.findViewById(R.id.minutes1View);
        minutes1View.setLimit(5);
        minutes2View = (NumberMorphingView)root.findViewById(R.id.minutes2View);
        minutes2View.setLimit(9);
        seconds1View = (NumberMorphingView)root.findViewById(R.id.seconds1View);
        seconds1View.setLimit(5);
        seconds2View = (NumberMorphingView)root.findViewById(R.id.seconds2View);
        seconds2View.setLimit(9);

		recordBtn = (ImageButton) root.findViewById(R.id.btn_record);
		recordBtn.setOnClickListener(onBtnClicked);
		recordBtn.setEnabled(true);

        skipSilenceCb = (CheckBox) root.findViewById(R.id.skipSilenceCb);

        // Every setChecked call, including those on resume and the bundle restore below, goes
        // through this listener and writes the flag to MainAppData.
        skipSilenceCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainAppData.getInstance().setAutoPauseRestart(isChecked);
            }
        });

        if (MainAppData.getInstance().isAutoPauseRestart())
            skipSilenceCb.setChecked(true);

		doneBtn = (ImageButton) root.findViewById(R.id.btn_stop);
		doneBtn.setOnClickListener(onBtnClicked);
		// Stop stays disabled until drawState sees a started or paused recording.
		doneBtn.setEnabled(false);

		recordTxt = (TextView) root.findViewById(R.id.recordTxt);
		pausedTxt = (BlinkingTextView) root.findViewById(R.id.pausedTxt);
		formatTxt = (TextView) root.findViewById(R.id.formatTxt);
		// Needs formatTxt, found just above.
		updateFormatText();
		adContainer = (FrameLayout) root.findViewById(R.id.adContainer);

        // The digits come back as saved; onResume runs afterwards and overwrites them from the
        // service when the status is recording, paused or idle.
        if (savedInstanceState != null) {

            seconds2View.setmCurrent(savedInstanceState.getInt(CURR_SECONDS_2));
            seconds2View.setmNext(savedInstanceState.getInt(NEXT_SECONDS_2));

            seconds1View.setmCurrent(savedInstanceState.getInt(CURR_SECONDS_1));
            seconds1View.setmNext(savedInstanceState.getInt(NEXT_SECONDS_1));

            minutes2View.setmCurrent(savedInstanceState.getInt(CURR_MINUTES_2));
            minutes2View.setmNext(savedInstanceState.getInt(NEXT_MINUTES_2));

            minutes1View.setmCurrent(savedInstanceState.getInt(CURR_MINUTES_1));
            minutes1View.setmNext(savedInstanceState.getInt(NEXT_MINUTES_1));

            hours2View.setmCurrent(savedInstanceState.getInt(CURR_HOURS_2));
            hours2View.setmNext(savedInstanceState.getInt(NEXT_HOURS_2));

            hours1View.setmCurrent(savedInstanceState.getInt(CURR_HOURS_1));
            hours1View.setmNext(savedInstanceState.getInt(NEXT_HOURS_1));

            skipSilenceCb.setChecked(savedInstanceState.getBoolean(SKIP_SILENCE));

            int status = RecordManager.getInstance().getStatus();
            if (status == Consts.recordStartedCode || status == Consts.recordResumedCode)
                drawState(Consts.recordStartedCode);
            if (status == Consts.recordPausedCode)
                drawState(Consts.recordPausedCode);
            if (status == Consts.defaultCode)
                drawState(Consts.defaultCode);
        }

		return root;
	}

	/**
	 * States are RecordManager's status codes: defaultCode idle, recordStartedCode recording and
	 * recordPausedCode paused. Callers draw a resumed recording (recordResumedCode) as recording.
	 */
	private void drawState(int state) {
		if (state == Consts.defaultCode) {
			doneBtn.setEnabled(false);
            ViewCompat.setBackground(recordBtn, getResources().getDrawable(
					R.drawable.ic_input_rec));
			recordTxt.setText(R.string.record);
		} else if (state == Consts.recordStartedCode) {
			doneBtn.setEnabled(true);
            ViewCompat.setBackground(recordBtn, getResources().getDrawable(
					R.drawable.ic_input_pause));
			recordTxt.setText(R.string.pause);
		} else if (state == Consts.recordPausedCode) {
			doneBtn.setEnabled(true);
            ViewCompat.setBackground(recordBtn, getResources().getDrawable(
					R.drawable.ic_input_rec));
			recordTxt.setText(R.string.resume);
		}
	}

	/**
	 * Shows the chosen file format and sample rate, for example "MP3, 44100 Hz".
	 */
	public void updateFormatText() {
		formatTxt.setText(AudioFileFormat.getFormatName(Preferences.getAudioEncoding()) + ", "
				+ Preferences.getSampleRate() + " Hz");
	}

	/**
	 * Premium users see no ad on the recorder page.
	 */
	public void removeAd() {
		// Does nothing before onCreateView has found the container.
		if (adContainer != null) {
			adContainer.removeAllViews();
			adContainer.setVisibility(View.GONE);
		}
	}

	private void startTimer() {
		// Removing first keeps a second start from queuing a second tick chain that would poll
		// twice as often.
		timerHandler.removeCallbacks(timerTick);
		timerHandler.post(timerTick);
		speakerAnimation.start();
	}

	private void stopTimer() {
		timerHandler.removeCallbacks(timerTick);
		speakerAnimation.stop();
	}

	/**
	 * The label is changed only when its visibility changes, since each call that makes it
	 * visible restarts its blinking.
	 */
	private void showPaused(boolean paused) {
		int visibility = paused ? View.VISIBLE : View.GONE;
		if (pausedTxt.getVisibility() != visibility) {
			pausedTxt.setVisibility(visibility);
		}
	}

	/* request to start recording */
	private void startRecording() {
		// Commands 0 to 3 mean start, pause, resume and stop. The button state does not change
		// here; it waits for the matching onRecord... callback from the service.
		RecordService.sendCommand(context, 0);
	}

	/**
	 * Also hides the paused label, in case silence had shown it before.
	 */
	public static void onRecordStarted() {
		if (instance != null) {
			instance.drawState(Consts.recordStartedCode);
			instance.showPaused(false);
			instance.startTimer();
		}
	}

	private void pauseRecording() {
		RecordService.sendCommand(context, 1);
	}

	/**
	 * The digits are set at once to the time recorded so far.
	 */
	public static void onRecordPaused(long elapsedMs) {
		if (instance != null) {
			instance.drawState(Consts.recordPausedCode);
			instance.stopTimer();
			updateTimer(elapsedMs, true);
			instance.showPaused(true);
		}
	}

	private void resumeRecording() {
		RecordService.sendCommand(context, 2);
	}

	public static void onRecordResumed() {
		if (instance != null) {
			instance.drawState(Consts.recordStartedCode);
			instance.showPaused(false);
			instance.startTimer();
		}
	}

	private void stopRecording() {
		RecordService.sendCommand(context, 3);
	}

	/**
	 * Besides resetting the digits, clears the level bar and the waveform so the next recording
	 * starts blank.
	 */
	public static void onStopPerformed() {
		if (instance != null) {
			Log.d(TAG, "calling onStopPerformed");
			instance.stopTimer();
			instance.resetTimer();
			instance.drawState(Consts.defaultCode);
			instance.showPaused(false);
			instance.signalView.resetRequested = true;
			instance.waveformView.samples.clear();
		}
	}

	/**
	 * The command is chosen from RecordManager's status read at click time: idle starts, recording
	 * or resumed pauses, paused resumes, and any other status sends nothing. Stop sends command 3
	 * whatever the status.
	 */
	View.OnClickListener onBtnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_record:
				if (RecordManager.getInstance().getStatus() == Consts.defaultCode)
					startRecording();
				else if (RecordManager.getInstance().getStatus() == Consts.recordStartedCode
						|| RecordManager.getInstance().getStatus() == Consts.recordResumedCode)
					pauseRecording();

				else if (RecordManager.getInstance().getStatus() == Consts.recordPausedCode)
					resumeRecording();
				break;
			case R.id.btn_stop:
				stopRecording();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Both arguments are string resource ids, for the title and the message; OK only dismisses the
	 * dialog.
	 */
	private void showAlert(int appName, int errorBuffer) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(appName);
		builder.setMessage(errorBuffer);
		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The level goes to the level bar and the speaker, each block's amplitudes to the scrolling
	 * waveform.
	 */
	private void onNewData(SampleDigest digest) {
		signalView.onNewData(digest.getLevel());
		speakerAnimation.feedSample(digest.getSampleValue());
		// Every element of getAmplitudes is cast to Double, so another element type throws
		// ClassCastException.
		for (Object amplitude : digest.getAmplitudes()) {
			waveformView.samples.add(((Double) amplitude).floatValue());
		}
	}

	@Override
	public void onSignalData(final SampleDigest digest) {
		// isAdded guards getActivity, which returns null for a fragment not attached to an
		// activity.
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Once stopped, zero is fed in so the level bar settles rather than freezing
					// at the last level.
					if (!RecordService.isStopped()) {
						onNewData(digest);
					} else {
						signalView.onNewData(0);
					}
				}
			});
		}
	}

	private void resetTimer() {
		Log.d(TAG, "reseting timers");
        hours1View.reset();
        hours2View.reset();
        minutes1View.reset();
        minutes2View.reset();
        seconds1View.reset();
        seconds2View.reset();
	}

	/**
	 * Splits the elapsed time into the six digits hh:mm:ss; 3725000 ms gives 01:02:05.
	 */
	private static void updateTimer(long elapsedMs, boolean forceInstant) {
		// Hours are taken modulo 100 because there are two hour digits: 360005000 ms is 360005 s,
		// giving 100 hours, then 00, 0 minutes and 5 seconds, shown as 00:00:05.
		long totalSeconds = elapsedMs / 1000;
		int hours = (int) (totalSeconds / 3600 % 100);
		int minutes = (int) (totalSeconds % 3600 / 60);
		int seconds = (int) (totalSeconds % 60);
		updateHours1View(hours / 10, forceInstant);
		updateHours2View(hours % 10, forceInstant);
		updateMinutes1View(minutes / 10, forceInstant);
		updateMinutes2View(minutes % 10, forceInstant);
		updateSeconds1View(seconds / 10, forceInstant);
		updateSeconds2View(seconds % 10, forceInstant);
	}

	/**
	 * An instant update shows the digit without a morph. The view draws its next digit when not
	 * animating; current is set to the digit before, since a view whose current equals next steps
	 * one up on the following morph and does not wrap from its limit to 0.
	 */
	private static void updateDigit(NumberMorphingView view, int num, int limit, boolean forceInstant) {
		// Example: num 0 with limit 5 sets current 5 and next 0; num 3 sets current 2 and next 3.
		if (forceInstant) {
			view.setmCurrent(num == 0 ? limit : num - 1);
			view.setmNext(num);
			view.invalidate();
		} else {
			view.morphTo(num, false);
		}
	}

	/**
	 * Each updater ignores the call when no fragment is resumed; the limit passed matches the one
	 * set in onCreateView.
	 */
	public static void updateHours1View(int num, boolean forceInstant) {
		if (instance != null) {
            updateDigit(instance.hours1View, num, 9, forceInstant);
		}
	}

	public static void updateHours2View(int num, boolean forceInstant) {
		if (instance != null) {
            updateDigit(instance.hours2View, num, 9, forceInstant);
        }
	}

    public static void updateMinutes1View(int num, boolean forceInstant) {
        if (instance != null) {
            updateDigit(instance.minutes1View, num, 5, forceInstant);
        }
    }

    public static void updateMinutes2View(int num, boolean forceInstant) {
        if (instance != null) {
            updateDigit(instance.minutes2View, num, 9, forceInstant);
        }
    }

    public static void updateSeconds1View(int num, boolean forceInstant) {
        if (instance != null) {
            updateDigit(instance.seconds1View, num, 5, forceInstant);
        }
    }

    public static void updateSeconds2View(int num, boolean forceInstant) {
        if (instance != null) {
            updateDigit(instance.seconds2View, num, 9, forceInstant);
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
        // Both current and next are kept so onCreateView can restore each digit view exactly as it
        // was.
        outState.putInt(CURR_SECONDS_2, seconds2View.getmCurrent());
        outState.putInt(NEXT_SECONDS_2, seconds2View.getmNext());
        outState.putInt(CURR_SECONDS_1, seconds1View.getmCurrent());
        outState.putInt(NEXT_SECONDS_1, seconds1View.getmNext());
        outState.putInt(CURR_MINUTES_2, minutes2View.getmCurrent());
        outState.putInt(NEXT_MINUTES_2, minutes2View.getmNext());
        outState.putInt(CURR_MINUTES_1, minutes1View.getmCurrent());
        outState.putInt(NEXT_MINUTES_1, minutes1View.getmNext());
        outState.putInt(CURR_HOURS_2, hours2View.getmCurrent());
        outState.putInt(NEXT_HOURS_2, hours2View.getmNext());
        outState.putInt(CURR_HOURS_1, hours1View.getmCurrent());
        outState.putInt(NEXT_HOURS_1, hours1View.getmNext());

        // Saved so the checkbox, and through its listener the MainAppData flag, come back as they
        // were.
        outState.putBoolean(SKIP_SILENCE, skipSilenceCb.isChecked());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Nothing is shown if no fragment is resumed. The runnable uses the context taken when the
	 * call was made, so a later onPause does not affect it.
	 */
	public static void showMessage(final String string) {
		// instance is read once into a local, so a pause that clears instance between the check
		// and its use cannot make the call fail.
		final RecordingFragment fragment = instance;
		if (fragment != null) {
			final Context appContext = fragment.context;
			fragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(appContext, string,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
