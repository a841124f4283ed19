/*
 * Shows one recording passed in the launching intent as a parcel, and lets the user play, pause,
 * seek, change speed and jump to stored labels. Each of these actions is forwarded to PlayService
 * as a numbered command. onCreate fills the detail views, parses label positions from the
 * recording's tag JSON and starts loading waveform amplitudes in the background; until the
 * amplitudes arrive, the loading flag blocks all clicks. The service updates the UI through static
 * methods, which reach the activity only while it is resumed, through activeInstance. A banner ad
 * is requested on create and placed when a local broadcast reports that it has loaded.
 */
package com.zenrelix.voicerecorder.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.masoudss.lib.WaveformSeekBar;
import com.skydoves.powermenu.CustomPowerMenu;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;
import com.zenrelix.lib.util.GraphicUtils;
import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.EditActivity;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.ads.CalldoradoBannerAd;
import com.zenrelix.voicerecorder.audio.PlayService;
import com.zenrelix.voicerecorder.audio.RecFileData;
import com.zenrelix.voicerecorder.process.AmplitudeLoadCallable;
import com.zenrelix.voicerecorder.process.IntArrayWrapper;
import com.zenrelix.voicerecorder.process.TaskRunner;
import com.zenrelix.voicerecorder.ui.adapters.FileAdapter;
import com.zenrelix.voicerecorder.ui.dialogs.IFragmentAlertDialog;
import com.zenrelix.voicerecorder.util.AdvertController;
import com.zenrelix.voicerecorder.util.Consts;
import com.zenrelix.voicerecorder.util.LogConfig;
import com.zenrelix.voicerecorder.util.MainAppData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, IFragmentAlertDialog {
    private PowerMenu speedMenu;
    private CustomPowerMenu labelMenu;
    /**
     * Tracks which look the play button has. It is flipped by clicks here and by the service
     * through showPauseIcon and showPausedIcon, and it is saved across recreation.
     */
    private boolean paused = false;
    /**
     * When true, the next play-button tap restarts through startPlayback instead of toggling
     * between commands 1 and 2.
     */
    private boolean finishedPlaying = false;

    private TextView timeText;
    private TextView speedText;
    private WaveformSeekBar waveform;
    private SeekBar seekBar;
    private ImageView playButton;
    private ProgressBar progressBar;

    /**
     * Absolute path of the recording, which identifies the file in every command sent to
     * PlayService.
     */
    private String filePath = null;

    /**
     * Duration as a decimal string of whole seconds, read with Integer.parseInt for the time
     * labels.
     */
    private String durationText = null;

    /**
     * Duration in milliseconds; it is the seek bar's maximum and the divisor for waveform
     * percentages.
     */
    private long durationMs;
    /**
     * Set in onResume and cleared in onPause, so the static UI hooks act only on a resumed
     * activity.
     */
    public static PlayerActivity activeInstance;
    /**
     * Stays true until showPlayIcon clears it, and while it is true each onResume posts
     * startFirstPlayback. It is saved and restored with the instance state.
     */
    private boolean firstTime;

    private RecFileData recFile = null;

    Handler handler = new Handler();
    /**
     * Label positions in milliseconds, parsed from the tag JSON as Long values; null when the tag
     * is empty.
     */
    List labels;

    /**
     * True from the start of amplitude loading until onAmplitudesLoaded succeeds; onClick ignores
     * every view while it is set.
     */
    Boolean loading = false;

    int totalSeconds;

    /**
     * The clicked position indexes labels in the same order the menu items were added, so this
     * seeks with command 4 to that label's millisecond position, truncated to int.
     */
    private OnMenuItemClickListener labelMenuListener = new OnMenuItemClickListener<CustomItem>() {
        @Override
        public void onItemClick(int position, CustomItem item) {
            PlayService.startWithProgress(4, filePath, ((Long) labels.get(position)).intValue());
            labelMenu.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_fragment);

        // The enter transition waits for the play button's first pre-draw; the listener below
        // removes itself so it runs once, then starts the transition.
        postponeEnterTransition();
        Intent intent = getIntent();
        firstTime = true;
        // Any failure while reading the parcel or filling the views is logged and closes the
        // activity, for example a missing extra or a non-numeric duration or date.
        try {

            // Registered before the load request so that a loaded broadcast sent afterwards
            // reaches bannerAdReceiver; onDestroy unregisters it.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    bannerAdReceiver,
                    new IntentFilter(Consts.bannerAdLoadedAction)
            );
            loadBannerAd();
            // The extra must hold a RecFileData; any other parcelable fails the cast and ends the
            // activity through the catch below.
            Parcelable fd = intent.getParcelableExtra("extra_parcel");
            recFile = (RecFileData) fd;
            filePath = recFile.getFile().getAbsolutePath();
            paused = false;
            finishedPlaying = false;
            durationText = recFile.getDuration();
            durationMs = recFile.getDurationMs();
            playButton = (ImageView) findViewById(R.id.ap_play_button);
            playButton.setOnClickListener(this);
            playButton.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            playButton.getViewTreeObserver().removeOnPreDrawListener(this);
                            // Start the postponed transition when the elements are fully drawn
                            startPostponedEnterTransition();
                            return true;
                        }
                    }
            );


            progressBar = (ProgressBar) findViewById(R.id.ap_progress);
            progressBar.setVisibility(View.VISIBLE);

            seekBar = (SeekBar) findViewById(R.id.ap_seek_bar);
            waveform = (WaveformSeekBar) findViewById(R.id.ap_waveformSeekBar );
            ImageView fileTypeIcon = (ImageView) findViewById(R.id.ap_status_icon2);
            TextView dateTimeText = (TextView) findViewById(R.id.ap_date_label);
            TextView fileDurationText = (TextView) findViewById(R.id.ap_duration_label);
            ImageView noteIcon = (ImageView) findViewById(R.id.ap_notes_icon);
            TextView fileNameText = (TextView)findViewById(R.id.ap_filename_label);
            ImageView statusIcon = (ImageView) findViewById(R.id.ap_status_icon);
            ImageView starIcon = (ImageView) findViewById(R.id.ap_star_icon);
            TextView fileSizeText = (TextView) findViewById(R.id.ap_size_label);
            TextView formatQualityText = (TextView) findViewById(R.id.ap_format_quality_label);
            AppCompatImageView searchButton = (AppCompatImageView) findViewById(R.id.i_search_button);
            searchButton.setVisibility(View.GONE);
            TextView labelsTitle = (TextView) findViewById(R.id.marker_label_view);

            // The tag holds a JSON array of numbers read as Longs, e.g. [1500,30000] gives two
            // labels, at 1.5 s and at 30 s.
            String data = recFile.getTag();
            if(data != null && !TextUtils.isEmpty(data))
            {
                Gson gson = new Gson();
                labels = gson.fromJson(data, new TypeToken<LinkedList<Long>>() {
                }.getType());
            }

            // Shows zero when no tag was stored.
            labelsTitle.setText(String.format("Labels (%d)", labels != null ? labels.size() : 0));
            // The date is stored as the decimal string of a long, which FileAdapter.formatDate
            // turns into display text.
            dateTimeText.setText(FileAdapter.formatDate(Long.parseLong(recFile.getDate()), this));
            fileNameText.setText(recFile.getFileName());

            if(recFile.isSelected()) {
                starIcon.setVisibility(View.VISIBLE);
            } else {
                starIcon.setVisibility(View.GONE);
            }

            fileSizeText.setText(recFile.getSizeText());
            formatQualityText.setText(recFile.getExtension());

            if((recFile.getNote() != null) && (!recFile.getNote().isEmpty())) {
                noteIcon.setVisibility(View.VISIBLE);
            } else {
                noteIcon.setVisibility(View.GONE);
            }

            // Only positions 0, 1 and 2 set an icon; any other value keeps the layout's image.
            if(recFile.getPosition() == 0) {
                statusIcon.setImageResource(R.drawable.baseline_cloud_upload_24_blue);
            } else if (recFile.getPosition() == 1) {
                statusIcon.setImageResource(R.drawable.in_progress_icon);

                // The in-progress drawable must be an AnimationDrawable for this cast; starting it
                // makes the icon animate.
                AnimationDrawable animationDrawable = (AnimationDrawable) statusIcon.getDrawable();
                animationDrawable.start();
            } else if (recFile.getPosition() == 2) {
                statusIcon.setImageResource(R.drawable.baseline_cloud_upload_24);
            }

            fileDurationText.setText(formatTime(Integer.parseInt(recFile.getDuration())));

            findViewById(R.id.ap_back_button).setOnClickListener(this);
            findViewById(R.id.i_play_button).setOnClickListener(this);
            findViewById(R.id.action_edit).setOnClickListener(this);
            findViewById(R.id.ap_speed_button).setOnClickListener(this);
            findViewById(R.id.ap_edit_button).setOnClickListener(this);
            findViewById(R.id.ap_flag_button).setOnClickListener(this);

            // Only user drags send a seek. The setProgress calls from updateProgress report
            // fromUser as false, so service updates are not echoed back as commands.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if(b)
                    {
                        PlayService.startWithProgress(4, filePath, i);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Same rule as the seek bar: only user changes on the waveform seek.
            waveform.setOnProgressChanged((bar, progress, fromUser) -> seekToFraction(bar, progress, fromUser));


            timeText = (TextView)findViewById(R.id.ap_fast_label);
            timeText.setText(formatTime(0));

            speedText = (TextView)findViewById(R.id.ap_speed_label);
            speedText.setText("x1");

            TextView fullboxDuration = (TextView)findViewById(R.id.ap_slow_label);
            totalSeconds = Integer.parseInt(durationText);
            fullboxDuration.setText(formatTime(totalSeconds));

            // Progress is kept in milliseconds, the unit updateProgress receives and command 4 is
            // sent with.
            seekBar.setMax((int)(durationMs));

            // The amplitudes load off the main thread; onAmplitudesLoaded later clears loading and
            // hides the spinner.
            loading = true;
            TaskRunner taskRunner = new TaskRunner();
            taskRunner.executeAsync(new AmplitudeLoadCallable(filePath), samples -> onAmplitudesLoaded((IntArrayWrapper) samples));

            // After recreation, this restores firstTime, so a resume starts playback again only if
            // it had not been marked as started, and restores paused with its matching button
            // look.
            if(savedInstanceState != null)
            {
                this.firstTime = savedInstanceState.getBoolean("firstTime");
                paused = savedInstanceState.getBoolean("paused");
                if(paused)
                {
                    playButton.setImageResource(R.drawable.baseline_pause_white_24);
                    playButton.setBackgroundResource(R.drawable.ripple_container);
                } else {
                    playButton.setImageResource(R.drawable.round_play_arrow_white_24);
                    playButton.setBackgroundResource(R.drawable.ap_ripple_container_green);
                }
            }
        } catch (Throwable ex) {
            Log.e("PlayerActivity", "", ex);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
       // A failed unregister is only logged, so super.onDestroy still runs.
       try {
           LocalBroadcastManager.getInstance(this).unregisterReceiver(bannerAdReceiver);
       } catch (Exception e) {
           Log.e("PlayerActivity", "unregistering broadcast receiver", e);
       }
       super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // Every button is ignored until the amplitudes have loaded, including back.
        if(loading) {
            return;
        }
        switch (v.getId())
        {
            case R.id.i_play_button:
                // Seeks the service to position 0 of this file.
                PlayService.startWithProgress(4, filePath, 0);
                break;

            case R.id.ap_back_button:
                exitIfLoaded();
                break;

            case R.id.ap_edit_button:
                openEditor();

                break;

            case R.id.action_edit:
                // Shows the pause-style icon and marks paused, sends command 1, then sends command
                // 4 with -100.
                playButton.setImageResource(R.drawable.baseline_pause_white_24);
                playButton.setBackgroundResource(R.drawable.ripple_container);
                PlayService.startWithProgress(1, filePath, -1);
                paused = true;
                PlayService.startWithProgress(4, filePath, -100);
                break;

            case R.id.ap_speed_button:
                showSpeedMenu();
                break;

            case R.id.ap_play_button:
                // There are three states. After playback finishes, a tap restarts through
                // startPlayback; otherwise it toggles between commands 2 and 1 by paused, always
                // changing the icon and the flag together.
                if(finishedPlaying) {
                    Log.d("PlayerActivity", "finishedPlaying true");
                    startPlayback();
                    finishedPlaying = false;
                    playButton.setImageResource(R.drawable.round_play_arrow_white_24);
                    playButton.setBackgroundResource(R.drawable.ap_ripple_container_green);
                    paused = false;
                } else {
                    Log.d("PlayerActivity", "fp false");
                    if (paused) {
                        Log.d("PlayerActivity", "paused true");
                        playButton.setImageResource(R.drawable.round_play_arrow_white_24);
                        playButton.setBackgroundResource(R.drawable.ap_ripple_container_green);
                        PlayService.startWithProgress(2, filePath, -1);
                        paused = false;
                    } else {
                        Log.d("PlayerActivity", "paused false");
                        playButton.setImageResource(R.drawable.baseline_pause_white_24);
                        playButton.setBackgroundResource(R.drawable.ripple_container);
                        PlayService.startWithProgress(1, filePath, -1);
                        paused = true;
                    }
                }
                break;

            case R.id.ap_flag_button:
                showLabelMenu();
                break;
        }
    }

    /**
     * Does nothing when there are no labels. Items are numbered from 1 and show seconds, e.g.
     * 12500 ms becomes item 1 at 12.5, and their order matches labels so the click position maps
     * back.
     */
    private void showLabelMenu() {

        if(labels == null || labels.size() == 0) {
          return;
        }

        View anchor = findViewById(R.id.ap_flag_button);
        CustomAdapter customAdapter = new CustomAdapter();
        CustomPowerMenu.Builder labelMenuBuilder = new CustomPowerMenu.Builder<>(this, customAdapter)
                .setWidth((int) GraphicUtils.pxFromDip(getResources(), 200))
                .setAnimation(MenuAnimation.SHOWUP_TOP_LEFT)
                .setMenuRadius(10)
                .setMenuShadow(10)
                .setShowBackground(false)
                .setOnMenuItemClickListener(labelMenuListener);

        int i = 0;

        for(Object o: labels) {
            Long matkerPos = (Long)o;
            i++;
            labelMenuBuilder.addItem(new CustomItem(i, (float)matkerPos / 1000));
        }

        labelMenu = labelMenuBuilder.build();
        labelMenu.showAsDropDown(anchor);
    }

    /**
     * The menu items and the floats array must stay in the same order, because the click position
     * indexes floats. A speed of 1 or 2 shows as x1 or x2, any other speed as the plain float,
     * such as 0.75; the choice is sent with command 5.
     */
    private void showSpeedMenu() {

        View anchor = findViewById(R.id.ap_speed_button);

        PowerMenu.Builder builder = new PowerMenu.Builder(this)
                .addItem(new PowerMenuItem("0.25", false))
                .addItem(new PowerMenuItem("0.5", false))
                .addItem(new PowerMenuItem("0.75", false))
                .addItem(new PowerMenuItem("1", false))
                .addItem(new PowerMenuItem("1.25", false))
                .addItem(new PowerMenuItem("1.5", false))
                .addItem(new PowerMenuItem("1.75", false))
                .addItem(new PowerMenuItem("2", false))
                .addItem(new PowerMenuItem("2.25", false))
                .addItem(new PowerMenuItem("2.5", false))
                .setTextSize(15)
                .setShowBackground(false)
                .setTextColor(ContextCompat.getColor(this, R.color.white_66))
                .setSelectedTextColor(ContextCompat.getColor(this, R.color.white))
                .setWidth((int) GraphicUtils.pxFromDip(getResources(), 80));

        float [] floats = new float[] {0.25f, 0.5f, 0.75f, 1, 1.25f, 1.5f, 1.75f, 2, 2.25f, 2.50f};

        speedMenu = builder.setOnMenuItemClickListener((position, item) -> {
            float selectedSpeed = floats[position];
            PlayService.startWithSpeed(5, filePath, selectedSpeed);
            if(selectedSpeed == 1f || selectedSpeed == 2f){
                speedText.setText( "x"+ (int)selectedSpeed);
            } else
                speedText.setText(Float.toString(selectedSpeed));
            speedMenu.dismiss();
        }).build();
        speedMenu.showAsDropDown(anchor);
    }

    /**
     * Null whenever the activity is not resumed.
     */
    public static PlayerActivity getInstance()
    {
        return activeInstance;
    }


    /**
     * Ignored while loading; otherwise it stops playback on the service side and closes the
     * activity.
     */
    private void exitIfLoaded() {

        if(!loading) {
            stopPlayback();
            finish();
        }
    }

    /**
     * First tells local listeners the player closed. Then it sends command 3 with an empty path if
     * the service is playing or paused, and otherwise only cancels notification 999.
     */
    private void stopPlayback()
    {
        Intent intent = new Intent(Consts.audioPlayerClosedAction);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        if(PlayService.isPlaying() || PlayService.isPaused()) {
            PlayService.startWithProgress(3, "", -1);
        } else {
            if (!PlayService.isPlaying()) {
                NotificationManager notificationManager = (NotificationManager)App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(999);
            }
        }
    }

    /**
     * Runs on the handler after a delay and does nothing if the activity has paused in the
     * meantime.
     */
    private void refreshPlayIcon()
    {

        PlayerActivity inst = getInstance();
        if(inst != null)
        {
            inst.playButton.setImageResource(R.drawable.baseline_pause_white_24);
            playButton.setBackgroundResource(R.drawable.ripple_container);
        }
    }

    public void refreshPlayIconDelayed() {
        // Posts refreshPlayIcon on the main-thread handler 250 ms later.
        handler.postDelayed(this::refreshPlayIcon, 250);
    }

    /**
     * Clears firstTime, so later resumes no longer start playback, and shows the play icon; paused
     * is left unchanged.
     */
    public static void showPlayIcon()
    {
        if(PlayerActivity.getInstance() != null)
        {
            PlayerActivity.getInstance().firstTime = false;
            PlayerActivity.getInstance().playButton.setImageResource(R.drawable.round_play_arrow_white_24);
            PlayerActivity.getInstance().playButton.setBackgroundResource(R.drawable.ap_ripple_container_green);
        }
    }

    /**
     * Sets paused and shows the pause-style icon, for the service to call.
     */
    public static void showPauseIcon()
    {
        if(PlayerActivity.getInstance() != null)
        {
            PlayerActivity.getInstance().paused = true;
            PlayerActivity.getInstance().playButton.setImageResource(R.drawable.baseline_pause_white_24);
            PlayerActivity.getInstance().playButton.setBackgroundResource(R.drawable.ripple_container);
        }
    }

    /**
     * Closes the activity only while it is resumed.
     */
    public static void finishCurrent() {
        if(PlayerActivity.getInstance() != null)
        {
            PlayerActivity.getInstance().finish();
        }
    }

    /**
     * Clears paused and shows the play icon, for the service to call.
     */
    public static void showPausedIcon()
    {
        if(PlayerActivity.getInstance() != null)
        {
            PlayerActivity.getInstance().paused = false;
            PlayerActivity.getInstance().playButton.setImageResource(R.drawable.round_play_arrow_white_24);
            PlayerActivity.getInstance().playButton.setBackgroundResource(R.drawable.ap_ripple_container_green);
        }
    }

    /**
     * Progress is in milliseconds. It moves the seek bar directly, shows whole seconds as text and
     * sets the waveform as a percentage, e.g. 15000 of 60000 ms gives 25. Zero sets the waveform
     * to 0 without the division.
     */
    public static void updateProgress(int progress)
    {
        if(PlayerActivity.getInstance() != null)
        {
            PlayerActivity.getInstance().seekBar.setProgress(progress);
            PlayerActivity.getInstance().timeText.setText(PlayerActivity.getInstance().formatTime(progress / 1000));

            if(progress == 0) {
                PlayerActivity.getInstance().waveform.setProgress(0);
            } else {
                PlayerActivity.getInstance().waveform.setProgress( (progress * 100f)/PlayerActivity.getInstance().durationMs);
            }
        }
    }

    /**
     * Clears paused and sends start command 0 for this file.
     */
    public void startPlayback() {
        Log.d("PlayerActivity", "RecordPlayer onCreate with data: " + filePath);
        paused = false;
        PlayService.startWithProgress(0, filePath, -1);
    }

    @Override
    public void onPause() {
        super.onPause();
        activeInstance = null;
        Log.d("PlayerActivity","PlayFragment onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
       activeInstance = this;

        if(PlayService.isPaused()){
            activeInstance.paused = true;
            playButton.setImageResource(R.drawable.baseline_pause_white_24);
            playButton.setBackgroundResource(R.drawable.ripple_container);
        } else {
            activeInstance.paused = false;
            playButton.setImageResource(R.drawable.round_play_arrow_white_24);
            playButton.setBackgroundResource(R.drawable.ap_ripple_container_green);
        }

        if(PlayService.pendingUiUpdate) {
            refreshPlayIconDelayed();
            PlayService.pendingUiUpdate = false;
        }

        // This branch only logs.
        if (!firstTime) {
            if((getInstance() != null) && (!MainAppData.getInstance().hasActiveSession()) )  {
                Log.d("PlayerActivity", "Oldie...");
            }
        }

        if(firstTime) {
            handler.post(this::startFirstPlayback);
        }
    }

    private void startFirstPlayback() {
        Log.d("PlayerActivity", "Starting...");
        startPlayback();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate.
        outState.putBoolean("firstTime", this.firstTime);
        outState.putBoolean("paused", paused);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Sizes the container by ad type, then shows the ad: "banner" wraps its content, and any other
     * type fills the width at 110 dp high. The container's layout params must be
     * RelativeLayout.LayoutParams for the cast.
     */
    private final BroadcastReceiver bannerAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Process loaded ad

            if (LogConfig.verboseEnabled) {
                Log.d("PlayerActivity", "Banner ad loaded message received!");
            }

            FrameLayout frameLayout = findViewById(R.id.banner_ad_container);
            if (frameLayout == null) {
                return;
            }

            ViewGroup.LayoutParams adParams = frameLayout.getLayoutParams();
            RelativeLayout.LayoutParams adParamsReal = (RelativeLayout.LayoutParams) adParams;

            String adType = CalldoradoBannerAd.getInstance().getAdType();
            if (LogConfig.verboseEnabled) {
                Log.d("PlayerActivity", "bannerAdLoadedReceiver - Ad type: " + adType);
            }

            if ("banner".equals(adType)) {
                adParamsReal.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                adParamsReal.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                int height = (int) GraphicUtils.pxFromDip(PlayerActivity.this.getApplicationContext().getResources(), 110);
                adParamsReal.width = ViewGroup.LayoutParams.MATCH_PARENT;
                adParamsReal.height = height;
            }

            frameLayout.requestLayout();

            CalldoradoBannerAd.getInstance().showAd(frameLayout);
        }
    };

    /**
     * Requests an ad only when the stored flag in MainAppData is unset and AdvertController
     * reports that a day has elapsed. The result arrives through bannerAdReceiver.
     */
    private void loadBannerAd() {

        Log.d("PlayerActivity", "Calling isPremium");
        if (MainAppData.getInstance().isStoredFlag()) {
            return;
        }

        Context context = getApplicationContext();
        Log.d("PlayerActivity", "Calling isBannerAllowed");
        if (!AdvertController.isDayElapsed(context)) {
            return;
        }


        Log.d("PlayerActivity", "Calling load banner");
        CalldoradoBannerAd.getInstance().loadAd(this);
    }

    /**
     * If playback is running, sends command 1 first, then opens EditActivity with the file path
     * under edit_file_name.
     */
    private void openEditor() {
        if(PlayService.isPlaying())
        {
            PlayService.startWithProgress(1, filePath, -1);
        }

        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("edit_file_name", filePath);
        startActivity(intent);
    }

    /**
     * Shows the loaded amplitudes and the label markers on the waveform, then ends the loading state.
     */
    private void onAmplitudesLoaded(IntArrayWrapper samples) {

        // A null result returns early and leaves loading set, so clicks stay ignored.
        if(samples == null) {
            return;
        }
        try {
            waveform.setSample(samples.getValues());

            // Each label becomes a marker keyed by its percentage of the duration and named by its
            // 1-based number, e.g. 30000 ms of 60000 gives 50.0 with the name "1". Labels with
            // equal percentages share one key, so the later one replaces the earlier.
            if(labels != null && labels.size() > 0 ) {
                HashMap<Float, String> markers = new HashMap<>();

                Integer i = 0;

                for(Object o: labels) {
                    Long pos = (Long) o;
                    i++;
                    markers.put(pos * 100f/durationMs, i.toString());
                }

                if(markers.size() > 0) {
                    waveform.setMarker(markers);
                }

            }

            // Cleared only after the samples and markers are applied; an exception above leaves
            // loading set.
            loading = false;
            progressBar.setVisibility(View.GONE);
        } catch (Throwable ex) {
            Log.e("PlayerActivity", "", ex);
        }
    }

    /**
     * The waveform reports a percentage, which is converted to milliseconds, e.g. 25 of 60000 ms
     * gives 15000; only user changes send a seek.
     */
    private void seekToFraction(WaveformSeekBar waveformSeekBar, float value, boolean fromUser) {

        if(fromUser) {
            PlayService.startWithProgress(4, filePath, (int)(durationMs * value / 100));
        }
    }

    /**
     * Numbers below 10 get a leading zero, e.g. 7 gives "07"; numbers of two or more digits are
     * returned as they are, e.g. 123.
     */
    private String padTwoDigits(int number) {

        if(number == 0) {
            return "00";
        }

        if(number/10 == 0) {
            return "0" + number;
        } else {
            return String.valueOf(number);
        }
    }

    /**
     * Splits the seconds into hours, minutes and seconds, and shows hours only when they are
     * nonzero, e.g. 3725 gives "01:02:05" and 65 gives "01:05".
     */
    private String formatTime(int seconds) {
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;

        String timeStr = "";

        if(h > 0) {
            timeStr = padTwoDigits(h) + ":" + padTwoDigits(m) + ":" + padTwoDigits(s);
        } else {
            timeStr = padTwoDigits(m) + ":" + padTwoDigits(s);
        }

        return timeStr;
    }

    @Override
    public void onNegativeClicked() {
        finish();
        sendStopBroadcast();
    }

    @Override
    public void onPositiveClicked() {

    }

    private void sendStopBroadcast() {
        Intent intent = new Intent(Consts.purchaseRequestAction);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
