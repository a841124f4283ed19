/*
 * Lets the user pick one of three recording quality levels and keeps the choice in the default
 * shared preferences under PREF_QUALITY_LEVEL. onCreateView inflates the layout, reads the stored
 * level to check the matching radio button and show its description, and only then attaches the
 * listener. Each later check of a button writes the new level, updates the field and refreshes the
 * description text.
 */
package com.zenrelix.voicerecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenrelix.lib.util.SharedPreferencesCompat;

/**
 * Fragment with recording quality settings
 *
 */
public class RecordSettingsFragment extends Fragment implements IRecFragment {

    public final static String TAG = "RecordSettingsFragment";
    private Context context;
    private View root = null;
    /**
     * Level 0, 1 or 2, matching radio buttons rbaq1, rbaq2 and rbaq3 and the stored preference.
     */
    private int qualitySettings = 0;
    private RadioGroup qualityLevel;
    private TextView qualityDescription;

    /**
     * The preference is written before the field changes; an id other than the three buttons
     * changes nothing.
     */
    RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rbaq1) {
                setQualityLevel(0);
                qualitySettings = 0;
                initControls();
            } else if (checkedId == R.id.rbaq2) {
                setQualityLevel(1);
                qualitySettings = 1;
                initControls();
            } else if (checkedId == R.id.rbaq3) {
                setQualityLevel(2);
                qualitySettings = 2;
                initControls();
            }
        }
    };

    /**
     * A level outside 0 to 2 leaves the description text as the layout or an earlier call set it.
     */
    private void initControls()
    {
        if (qualitySettings == 0) {
            qualityDescription.setText(R.string.low_quality_desc);
        } else if (qualitySettings == 1) {
            qualityDescription.setText(R.string.mid_quality_desc);
        } else if (qualitySettings == 2) {
            qualityDescription.setText(R.string.high_quality_desc);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity().getApplicationContext();
        root = inflater.inflate(R.layout.record_settings, null);
        qualityLevel = (RadioGroup) root.findViewById(R.id.rg_audio_quality);
        qualityDescription = (TextView) root.findViewById(R.id.qualitydesc2);
        // This runs before the listener is attached, so the check() calls inside it do not fire
        // the listener and write the value just read back to preferences; it also needs context,
        // which is set above.
        getValues();
        initControls();
        qualityLevel.setOnCheckedChangeListener(radioListener);
        return root;
    }

    private void getValues() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored key the level is 2, so the third button starts checked.
        qualitySettings = sp.getInt("PREF_QUALITY_LEVEL", 2);
        if (qualitySettings == 0) {
            qualityLevel.check(R.id.rbaq1);
        }
        if (qualitySettings == 1) {
            qualityLevel.check(R.id.rbaq2);
        }
        if (qualitySettings == 2) {
            qualityLevel.check(R.id.rbaq3);
        }
    }

    private void setQualityLevel(int level) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("PREF_QUALITY_LEVEL", level);
        SharedPreferencesCompat.apply(spe);
    }

    @Override
    public void hideKeyboard() {

    }

    @Override
    public boolean match(Fragment frag) {
        boolean result = (frag instanceof RecordSettingsFragment);
        return result;
    }
}
