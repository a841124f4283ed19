package com.zenrelix.voicerecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.zenrelix.lib.util.ViewCompat;

public class RecordingFragment extends Fragment implements
		MainAppData.SignalDataListener {

	private Context context;
	private static final String TAG = "RecordingFragment";
	private View root = null;
	private ImageButton recordBtn;
	private ImageButton doneBtn;
	private TextView recordTxt;
	private SignalView signalView;
	private NumberMorphingView hours1View;
	private NumberMorphingView hours2View;
	private NumberMorphingView minutes1View;
	private NumberMorphingView minutes2View;
	private NumberMorphingView seconds1View;
	private NumberMorphingView seconds2View;
	private CheckBox skipSilenceCb;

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

    private static final String SKIP_SILENCE = "skipSilence";

	private View innerCircle;

	/**
	 * Points at the resumed fragment only, set in onResume and cleared in onPause. The static
	 * callbacks below use it so the service can update the UI without holding a reference, and
	 * calls made while no fragment is resumed are dropped.
	 */
	private static RecordingFragment instance;

	private double signal;

	public static RecordingFragment newInstance() {
		RecordingFragment f = new RecordingFragment();
		return f;
	}

	/**
	 * Rebuilds the display from the service state, because timer updates sent while the fragment
	 * was paused were dropped. Recording restores digits with animation; paused restores them
	 * instantly.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MainAppData.getInstance().setSignalDataListener(this);
		instance = this;
		if (RecordService.isRecording()) {
            updateHours1View(RecordService.getHours1(), false);
            updateHours2View(RecordService.getHours2(), false);
            updateMinutes1View(RecordService.getMinutes1(), false);
            updateMinutes2View(RecordService.getMinutes2(), false);
            updateSeconds1View(RecordService.getSeconds1(), false);
            updateSeconds2View(RecordService.getSeconds2(), false);
            drawState(Consts.RECORDING);
            if (MainAppData.getInstance().isSkipSilence())
                skipSilenceCb.setChecked(true);
		}
		if (RecordService.isPaused()) {
            updateHours1View(RecordService.getHours1(), true);
            updateHours2View(RecordService.getHours2(), true);
            updateMinutes1View(RecordService.getMinutes1(), true);
            updateMinutes2View(RecordService.getMinutes2(), true);
            updateSeconds1View(RecordService.getSeconds1(), true);
            updateSeconds2View(RecordService.getSeconds2(), true);
            drawState(Consts.PAUSED);
            if (MainAppData.getInstance().isSkipSilence())
                skipSilenceCb.setChecked(true);
		}
		if (RecordService.isStopped()) {
			drawState(Consts.IDLE);
			resetTimer();
            if (MainAppData.getInstance().isSkipSilence())
                skipSilenceCb.setChecked(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// This clears setListener, not the signal listener registered in onResume, which stays on
		// this fragment.
		MainAppData.getInstance().setListener(null);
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
		signalView = (SignalView) root.findViewById(R.id.signalView);
        hours1View = (NumberMorphingView)root.findViewById(R.id.hours1View);
        // Limits give the largest digit each position reaches: tens of minutes and seconds stop at
        // 5 (59 is the top value), the other digits at 9.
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

        skipSilenceCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainAppData.getInstance().setSkipSilence(isChecked);
            }
        });

        // Checking the box fires the listener above, which writes the same value back; it has to
        // be attached first or the state would not reach MainAppData.
        if (MainAppData.getInstance().isSkipSilence())
            skipSilenceCb.setChecked(true);

		doneBtn = (ImageButton) root.findViewById(R.id.btn_stop);
		doneBtn.setOnClickListener(onBtnClicked);
		doneBtn.setEnabled(false);

		recordTxt = (TextView) root.findViewById(R.id.recordTxt);

        // Restores both the current and next digit of each counter so a recreated view continues
        // without jumping. The keys must match those written in onSaveInstanceState.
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

            if (RecordService.isRecording())
                drawState(Consts.RECORDING);
            if (RecordService.isPaused())
                drawState(Consts.PAUSED);
            if (RecordService.isStopped())
                drawState(Consts.IDLE);
        }

		innerCircle = root.findViewById(R.id.innerCircle);

		// The pulse circle starts collapsed and only grows when onNewData sees the signal rise.
		ViewHelper.setScaleX(innerCircle, 0.0f);
		ViewHelper.setScaleY(innerCircle, 0.0f);

		return root;
	}

	private void drawState(int state) {
		if (state == Consts.IDLE) {
			doneBtn.setEnabled(false);
            ViewCompat.setBackground(recordBtn, getResources().getDrawable(
					R.drawable.btn_rec));
			recordTxt.setText(R.string.record);
		} else if (state == Consts.RECORDING) {
			doneBtn.setEnabled(true);
            ViewCompat.setBackground(recordBtn, getResources().getDrawable(
					R.drawable.btn_pause));
			recordTxt.setText(R.string.pause);
		} else if (state == Consts.PAUSED) {
			doneBtn.setEnabled(true);
            ViewCompat.setBackground(recordBtn, getResources().getDrawable(
					R.drawable.btn_rec));
			recordTxt.setText(R.string.resume);
		}
	}

	/* request to start recording */
	private void startRecording() {
		// Commands 0 to 3 mean start, pause, resume and stop. The button state does not change
		// here; it waits for the matching on...Performed callback from the service.
		RecordService.runService(context, 0);
	}

	public static void onStartPerformed() {
		if (instance != null) {
			instance.drawState(Consts.RECORDING);
		}
	}

	private void pauseRecording() {
		RecordService.runService(context, 1);
	}

	public static void onPausePerformed() {
		if (instance != null) {
			instance.drawState(Consts.PAUSED);
		}
	}

	private void resumeRecording() {
		RecordService.runService(context, 2);
	}

	public static void onResumePerformed() {
		if (instance != null) {
			instance.drawState(Consts.RECORDING);
		}
	}

	private void stopRecording() {
		RecordService.runService(context, 3);
	}

	/**
	 * Besides resetting the digits, clears the waveform and collapses the pulse circle so the next
	 * recording starts blank.
	 */
	public static void onStopPerformed() {
		if (instance != null) {
			Log.d(TAG, "calling onStopPerformed");
			instance.resetTimer();
			instance.drawState(Consts.IDLE);
			instance.signalView.clearCanvas();
			ViewHelper.setScaleX(instance.innerCircle, 0.0f);
			ViewHelper.setScaleY(instance.innerCircle, 0.0f);
		}
	}

	View.OnClickListener onBtnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_record:
				// Reads the status from RecordManager, not RecordService. RESUMED counts as
				// recording, so a second press pauses. Any other status does nothing.
				if (RecordManager.getInstance().getStatus() == Consts.IDLE)
					startRecording();
				else if (RecordManager.getInstance().getStatus() == Consts.RECORDING
						|| RecordManager.getInstance().getStatus() == Consts.RESUMED)
					pauseRecording();

				else if (RecordManager.getInstance().getStatus() == Consts.PAUSED)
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
	 * Smooths the level with a moving average that rises faster than it falls. Rising: (4·old +
	 * new)/5, so 0 then 10 gives 2. Falling: (9·old + new)/10, so 10 then 0 gives 9. The circle
	 * grows while the level rises and shrinks otherwise.
	 */
	private void onNewData(double signal) {
		if (this.signal < signal) {
			this.signal = (this.signal * 4 + signal) / 5;
			// HTC devices get 50 ms animations in place of 250 ms; other devices use the longer
			// duration.
			if (Build.MANUFACTURER.equalsIgnoreCase("htc")) {
				ViewPropertyAnimator.animate(innerCircle).setDuration(50)
						.scaleX(1.0f);
				ViewPropertyAnimator.animate(innerCircle).setDuration(50)
						.scaleY(1.0f);
			} else {
				ViewPropertyAnimator.animate(innerCircle).setDuration(250)
						.scaleX(1.0f);
				ViewPropertyAnimator.animate(innerCircle).setDuration(250)
						.scaleY(1.0f);
			}
		} else {
			this.signal = (this.signal * 9 + signal) / 10;
			if (Build.MANUFACTURER.equalsIgnoreCase("htc")) {
				ViewPropertyAnimator.animate(innerCircle).setDuration(50)
						.scaleX(0.0f);
				ViewPropertyAnimator.animate(innerCircle).setDuration(50)
						.scaleY(0.0f);
			} else {
				ViewPropertyAnimator.animate(innerCircle).setDuration(250)
						.scaleX(0.0f);
				ViewPropertyAnimator.animate(innerCircle).setDuration(250)
						.scaleY(0.0f);
			}
		}
	}

	@Override
	public void onNewSignalData(final double signal) {
		// Data arrives off the UI thread. Once detached, getActivity would be null, so such
		// samples are skipped.
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Once stopped, zero is fed in so the waveform and circle settle rather than
					// freezing at the last level.
					if (!RecordService.isStopped()) {
						signalView.onNewData(signal);
						onNewData(signal);
					} else {
						signalView.onNewData(0);
						onNewData(0);
					}
				}
			});
		}
	}

	private void resetTimer() {
		Log.d(TAG, "reseting timers");
        hours1View.resetTimer();
        hours2View.resetTimer();
        minutes1View.resetTimer();
        minutes2View.resetTimer();
        seconds1View.resetTimer();
        seconds2View.resetTimer();
	}

	public static void updateHours1View(int num, boolean forceInstant) {
		if (instance != null) {
            instance.hours1View.updateTimer(num, forceInstant);
		}
	}

	public static void updateHours2View(int num, boolean forceInstant) {
		if (instance != null) {
            instance.hours2View.updateTimer(num, forceInstant);
        }
	}

    public static void updateMinutes1View(int num, boolean forceInstant) {
        if (instance != null) {
            instance.minutes1View.updateTimer(num, forceInstant);
        }
    }

    public static void updateMinutes2View(int num, boolean forceInstant) {
        if (instance != null) {
            instance.minutes2View.updateTimer(num, forceInstant);
        }
    }

    public static void updateSeconds1View(int num, boolean forceInstant) {
        if (instance != null) {
            instance.seconds1View.updateTimer(num, forceInstant);
        }
    }

    public static void updateSeconds2View(int num, boolean forceInstant) {
        if (instance != null) {
            instance.seconds2View.updateTimer(num, forceInstant);
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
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

        outState.putBoolean(SKIP_SILENCE, skipSilenceCb.isChecked());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Nothing is shown if no fragment is resumed. The runnable reads instance again when it runs,
	 * so it may see the field as null if onPause happened in between.
	 */
	public static void showMessage(final String string) {
		if (instance != null) {
			instance.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(instance.getActivity()
							.getApplicationContext(), string,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
