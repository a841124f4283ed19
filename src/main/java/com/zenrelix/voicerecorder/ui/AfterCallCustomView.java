/*
 * Builds the after-call view with record, discard and save buttons and turns taps into numbered
 * RecordService commands. A three-state machine (STOPPED, RECORDING, PAUSED) picks the command for
 * each record tap and sets the icons, clickability and label colours of the buttons. The hosting
 * Activity is found through the parent view's context chain, cached, and finished after discard or
 * save. getRootView must run before any click or redraw, since it creates parentView and finds the
 * buttons.
 */
package com.zenrelix.voicerecorder.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calldorado.ui.views.custom.CalldoradoCustomView;
import com.kochava.tracker.events.Events;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.audio.RecordService;
import com.zenrelix.voicerecorder.util.Crashlytics;

public class AfterCallCustomView extends CalldoradoCustomView {

    private static final String TAG = AfterCallCustomView.class.getName();

    private final LayoutInflater mInflater;

    Context context;

    /**
     * Cached by getActivity; once set, it is returned without looking at any view again.
     */
    Activity mActivity;


    RecordState currentState;

    private RelativeLayout parentView;
    private boolean currentNormalView  = false;
    ImageButton btnRecord;
    ImageButton btnDiscard;
    ImageButton btnSave;
    TextView txtDiscard, txtSave;

    public AfterCallCustomView(Context context) {
        super(context);

        this.context = context;
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void executeOnDestroy() {
    }

    @Override
    public void executeOnStop() {
        Log.d(TAG, "excuteOnStop()");
    }

    @Override
    public void executeOnPause() {
        Log.d(TAG, "excuteOnPause()");
    }

    @Override
    public void executeOnResume() {
        Log.d(TAG, "excuteOnResume()");
    }

    /**
     * Unwraps ContextWrapper layers until one is an Activity, so a wrapper around a wrapper around
     * the Activity takes two getBaseContext steps. Returns null when the chain ends without an
     * Activity. A null view is reported to Crashlytics and returns the cached value.
     */
    public Activity getActivity(View view) {
        if(mActivity != null) {
            return mActivity;
        }
        if (view != null) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    mActivity = (Activity) context;
                    break;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        } else {
            Crashlytics.recordException(new NullPointerException("View is null"));
        }
        return mActivity;
    }

    @Override
    public View getRootView() {
        Log.d(TAG, "getRootView()");
        // Sent on every call and before inflation, so the event is recorded even when the
        // inflation below throws.
        Events.getInstance().send("aftercall_created");
        try {
            // With a non-null root, inflate attaches the layout to that group and returns the
            // group itself, so parentView is the group from getRelativeViewGroup.
            parentView = (RelativeLayout) mInflater.inflate(R.layout.layout_aftercall_custom,
                    getRelativeViewGroup());
            currentNormalView = true;
            // Caches the Activity early, though the click handler resolves it again anyway.
            getActivity((View)parentView.getParent());

            btnRecord = parentView.findViewById(R.id.btnRecord);
            btnRecord.setOnClickListener(toolbarAction);

            btnDiscard = parentView.findViewById(R.id.btnDiscard);
            btnDiscard.setOnClickListener(toolbarAction);
            // The save button uses the btnStop id, which the click handler matches as save.
            btnSave = parentView.findViewById(R.id.btnStop);
            btnSave.setOnClickListener(toolbarAction);

            txtDiscard = parentView.findViewById(R.id.txt_discard);
            txtSave = parentView.findViewById(R.id.txt_save);

            currentState = RecordState.STOPPED;
            setButtonState(currentState);
        } catch (Exception e){
            e.printStackTrace();
        }

        return parentView;
    }


    private final View.OnClickListener toolbarAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int id = v.getId();

            // Nothing to do without a hosting activity
            if(getActivity((View)parentView.getParent()) == null) {
                return;
            }
            try {
                switch (id) {
                    // Record taps cycle STOPPED to RECORDING with command 0, RECORDING to PAUSED
                    // with 1, and PAUSED back to RECORDING with 2. The buttons are redrawn before
                    // each command is sent.
                    case R.id.btnRecord: {
                        if (currentState == RecordState.STOPPED) {
                            currentState = RecordState.RECORDING;
                            setButtonState(currentState);
                            RecordService.sendCommand(context, 0);
                        } else if (currentState == RecordState.RECORDING) {
                            currentState = RecordState.PAUSED;
                            setButtonState(currentState);
                            RecordService.sendCommand(context, 1);
                        } else if (currentState == RecordState.PAUSED) {
                            currentState = RecordState.RECORDING;
                            setButtonState(currentState);
                            RecordService.sendCommand(context, 2);
                        }
                        break;
                    }
                    case R.id.btnDiscard: {
                        // Discard and save both send command 3, with the save flag false here and
                        // true below. Discard sends before finishing the Activity; save sends
                        // after.
                        RecordService.sendCommandWithSave(context, 3, false);
                        // mActivity is non-null here because the check at the top of onClick just
                        // returned it.
                        mActivity.finish();
                        break;
                    }
                    case R.id.btnStop: {
                        mActivity.finish();
                        RecordService.sendCommandWithSave(context, 3, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.recordException(e);
            }
        }
    };

    public enum RecordState {
        STOPPED,
        PAUSED,
        RECORDING,
    }

    /**
     * STOPPED disables discard and save and greys their labels. RECORDING and PAUSED enable them
     * with white labels and differ only in the record icon: pause while recording, record while
     * paused. Needs the views found by getRootView.
     */
    private void setButtonState(RecordState state){

        getActivity((View)parentView.getParent());
        if (state == RecordState.RECORDING) {

            btnDiscard.setImageResource(R.drawable.ic_input_discard);
            btnDiscard.setClickable(true);

            btnRecord.setImageResource(R.drawable.ic_input_pause);

            btnSave.setImageResource(R.drawable.ic_input_save);
            btnSave.setClickable(true);


            txtSave.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.white));
            txtDiscard.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.white));

        } else if (state == RecordState.STOPPED) {
            btnDiscard.setImageResource(R.drawable.ic_input_discard_disabled);
            // A view that is not clickable does not deliver taps to toolbarAction, so discard and
            // save do nothing until recording starts.
            btnDiscard.setClickable(false);

            btnRecord.setImageResource(R.drawable.ic_input_rec);
            btnSave.setImageResource(R.drawable.ic_input_save_disabled);
            btnSave.setClickable(false);

            txtSave.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.disabled_color));
            txtDiscard.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.disabled_color));

        }  else if (state == RecordState.PAUSED) {
            btnDiscard.setImageResource(R.drawable.ic_input_discard);
            btnDiscard.setClickable(true);

            btnRecord.setImageResource(R.drawable.ic_input_rec);
            btnSave.setImageResource(R.drawable.ic_input_save);
            btnSave.setClickable(true);

            txtSave.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.white));
            txtDiscard.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.white));
        }
    }
}
