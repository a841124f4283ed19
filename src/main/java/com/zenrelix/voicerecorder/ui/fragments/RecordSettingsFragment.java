/*
 * Settings page with two radio groups: recording mode 0–2 and audio encoding 100, 200 or 300, each
 * stored in Preferences. onCreateView checks the saved choices, shows the mode description,
 * attaches the change listeners and styles each button's label from a string resource. Each change
 * is saved at once, and a mode change also updates the description. Every change gives a haptic
 * click, whose enabled state onResume reloads from the system setting.
 */
package com.zenrelix.voicerecorder.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.util.HapticUtil;
import com.zenrelix.voicerecorder.util.Preferences;
import com.zenrelix.voicerecorder.util.RoundedBackgroundSpan;

public class RecordSettingsFragment extends Fragment implements IRecFragment {
    private int recordMode = 0;
    private int recordQuality = 100;
    private RadioGroup modeGroup;
    private TextView descriptionView;
    private HapticUtil haptics;
    private RadioGroup qualityGroup;

    /**
     * Precondition: mode contains a comma. The text before the first comma becomes a bold,
     * brand-colored title, and the rest goes on the next line; for example "Standard,Voice notes"
     * becomes "Standard\nVoice notes". Without a comma, labels[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    private SpannableString buildModeLabel(String mode) {
        String[] labels = mode.split(",", 2);
        SpannableString spanString = new SpannableString(labels[0] + "\n" + labels[1]);
        ForegroundColorSpan colorSpanBlue = new
                ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.brand));
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        spanString.setSpan(colorSpanBlue, 0, labels[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(styleSpan, 0, labels[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    /**
     * Precondition: the first line contains a space with at least four characters after it. The
     * word before the space is bold and brand-colored, and the four characters after it get 0.7
     * size and a rounded background. For a first line "High 128k", spaceIndex is 4, so the title
     * spans 0–4 and the small span covers 5–9.
     */
    private SpannableString buildQualityLabel(String mode) {
        String[] labels = mode.split("\n", 2);
        SpannableString spanString = new SpannableString(labels[0] + "\n" + labels[1]);
        int spaceIndex = labels[0].indexOf(' ');
        ForegroundColorSpan colorSpanBlue = new
                ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.brand));
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        int bitrateStart = spaceIndex + 1;
        RoundedBackgroundSpan roundSpan = new RoundedBackgroundSpan(getContext());
        RelativeSizeSpan kbitSizeSpan = new RelativeSizeSpan(0.7f);
        spanString.setSpan(colorSpanBlue, 0, spaceIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(styleSpan, 0, spaceIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(kbitSizeSpan, bitrateStart, bitrateStart + 4, 33);
        spanString.setSpan(roundSpan, bitrateStart, bitrateStart + 4, 33);
        return spanString;
    }

    public RecordSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * A stored value with no matching case leaves that group unchecked. Quality ids run in reverse
     * order: 100 checks mode_5 and 300 checks mode_3.
     */
    private void restoreSelections() {
        recordMode = Preferences.getQualityLevel();
        recordQuality = Preferences.getAudioEncoding();
        switch (recordMode) {
            case 0:
                modeGroup.check(R.id.mode_0);
                break;
            case 1:
                modeGroup.check(R.id.mode_1);
                break;
            case 2:
                modeGroup.check(R.id.mode_2);
                break;
        }
        switch (recordQuality) {
            case 100:
                qualityGroup.check(R.id.mode_5);
                break;
            case 200:
                qualityGroup.check(R.id.mode_4);
                break;
            case 300:
                qualityGroup.check(R.id.mode_3);
                break;
        }
    }

    /**
     * Only modes 0–2 have text; any other recordMode keeps the previous description.
     */
    private void updateDescription() {
        switch (recordMode) {
            case 0:
                descriptionView.setText(R.string.mode_0_description);
                break;
            case 1:
                descriptionView.setText(R.string.mode_1_description);
                break;
            case 2:
                descriptionView.setText(R.string.mode_2_description);
                break;
        }
    }

    /**
     * Held in fields, so the same listener objects are attached each time the view is created.
     */
    RadioGroup.OnCheckedChangeListener modeListener = (group, checkedId) -> onModeChanged(group, checkedId);

    RadioGroup.OnCheckedChangeListener qualityListener = (group, checkedId) -> onQualityChanged(group,checkedId);

    private void onModeChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.mode_0:
                saveMode(0);
                recordMode = 0;
                updateDescription();
                break;
            case R.id.mode_1:
                saveMode(1);
                recordMode = 1;
                updateDescription();
                break;
            case R.id.mode_2:
                saveMode(2);
                recordMode = 2;
                updateDescription();
                break;
        }
        // Runs for every change, including ids that no case matches.
        haptics.performHapticClick();
    }

    private void onQualityChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.mode_5:
                saveQuality(100);
                recordQuality = 100;
                break;
            case R.id.mode_4:
                saveQuality(200);
                recordQuality = 200;
                break;
            case R.id.mode_3:
                saveQuality(300);
                recordQuality = 2;
                break;
        }
        haptics.performHapticClick();
    }

    private void saveQuality(int quality) {
        Preferences.setAudioEncoding(quality);
    }

    private void saveMode(int mode) {
        Preferences.setQualityLevel(mode);
    }

    @Override
    public boolean accepts(Fragment fragment) {
        // Returns true only for another RecordSettingsFragment instance.
        return fragment instanceof RecordSettingsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_settings, container, false);
        modeGroup = (RadioGroup) view.findViewById(R.id.modes);
        qualityGroup = view.findViewById(R.id.quality);
        descriptionView = view.findViewById(R.id.mode_description);
        // Selections are restored before the listeners are attached. These check calls therefore
        // save nothing and never reach haptics, which is still null at this point.
        restoreSelections();
        updateDescription();
        modeGroup.setOnCheckedChangeListener(modeListener);
        qualityGroup.setOnCheckedChangeListener(qualityListener);
        RadioButton mode1 = view.findViewById(R.id.mode_0);
        mode1.setText(buildModeLabel(getString(R.string.mode_0)));
        RadioButton mode2 = view.findViewById(R.id.mode_1);
        mode2.setText(buildModeLabel(getString(R.string.mode_1)));
        RadioButton mode3 = view.findViewById(R.id.mode_2);
        mode3.setText(buildModeLabel(getString(R.string.mode_2)));
        RadioButton mode4 = view.findViewById(R.id.mode_5);
        mode4.setText(buildQualityLabel(getString(R.string.high_quality)));
        RadioButton mode5 = view.findViewById(R.id.mode_4);
        mode5.setText(buildQualityLabel(getString(R.string.medium_quality)));
        RadioButton mode6 = view.findViewById(R.id.mode_3);
        mode6.setText(buildQualityLabel(getString(R.string.low_quality)));
        haptics = new HapticUtil(getContext());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume, so a change to the system haptic setting made while away takes
        // effect.
        haptics.setHapticEnabled(HapticUtil.isHapticFeedbackEnabled(App.getInstance()));
    }
}
