/*
 * Lets the user edit the default recording filename prefix and choose a name suffix, either a
 * date-time format or a recording counter, with a live preview of the suffix. Two spinners write
 * the chosen style into suffixType and suffixFormat and update the preview. Save validates the
 * prefix and only then stores prefix, mode and style through FilenameUtil. The spinner listeners
 * skip a counted number of setup callbacks, and onSaveInstanceState records how many to skip after
 * recreation. currentTime is fixed at first creation and kept across recreation, so previews and
 * format options don't shift.
 */
package com.zenrelix.voicerecorder.ui.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.files.FilenameUtil;
import com.zenrelix.voicerecorder.ui.NDSpinner;
import com.zenrelix.voicerecorder.ui.adapters.DefaultFilenameSpinnerAdapter;

import java.util.Arrays;
import java.util.List;

public class DefaultFilenameDialog extends DialogFragment {
    /**
     * Timestamp used for every preview and for building the date-time option list.
     */
    private long currentTime;
    private EditText filenameInput;
    private TextView filenamePreview;
    /**
     * Set to 1 when the date-time spinner made the last pick and to 2 when the counter spinner
     * did; until then it holds the mode read from FilenameUtil.
     */
    private int suffixType;
    /**
     * Spinner position plus one, so the first entry of either spinner maps to style 1.
     */
    private int suffixFormat;
    /**
     * Number of initial date-time callbacks to ignore; dateTimeCount counts those ignored so far
     * and restarts at 0 in every new instance.
     */
    private int dateTimeAutoSelectCount = 0;
    private int dateTimeCount = 0;
    private int recAutoSelectCount = 0;
    private int recCount = 0;
    /**
     * Set once the user picks any date-time entry other than the first; it decides whether one or
     * two callbacks are skipped after recreation.
     */
    private boolean increaseDateTimeCount = false;
    private boolean increaseRecCount = false;
    View dialogView;

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onSaveClick(View vFrame, View v) {
        filenameInput = vFrame.findViewById(R.id.default_filename_input);
        String newDefaultFilename = filenameInput.getText().toString();
        // On an invalid name nothing is stored, a toast appears and the dialog stays open for
        // correction.
        if (FileUtil.isValidFileName(newDefaultFilename)) {
            FilenameUtil.setFilenamePrefix(newDefaultFilename);
            FilenameUtil.setFormatMode(suffixType);
            FilenameUtil.setFormatStyle(suffixFormat);
            dismiss();
        } else {
            // These characters fill the placeholder in the error string, so the user sees which
            // characters are not allowed.
            showError(R.string.default_filename_error, "#<$+%>!`&*|{?\"=}/:\\@");
        }
    }

    public static DefaultFilenameDialog newInstance() {
        DefaultFilenameDialog dialog = new DefaultFilenameDialog();
        return dialog;
    }

    private void showError(int stringRes, String key) {
        // getString(stringRes, key) formats the resource with key as its single argument.
        Toast.makeText(getActivity().getApplicationContext(), getString(stringRes, key), Toast.LENGTH_LONG).show();
    }

    AdapterView.OnItemSelectedListener dateTimeSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Skip the selections fired automatically when the spinner is set up
            if (dateTimeCount < dateTimeAutoSelectCount ) {
                dateTimeCount++;
                return;
            }

            // For example, picking the third entry (position 2) gives suffixFormat 3 with type 1,
            // and the preview shows that entry's own text.
            suffixFormat = position + 1;
            suffixType = 1;
            filenamePreview.setText((String) parent.getItemAtPosition(position));
            if (position != 0) {
                increaseDateTimeCount = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemSelectedListener recSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Skip the selections fired automatically when the spinner is set up
            if (recCount < recAutoSelectCount ) {
                recCount++;
                return;
            }

            // Same position mapping as the date-time spinner but with type 2; the preview text
            // comes from FilenameUtil.getFallbackStamp for the chosen style.
            suffixFormat = position + 1;
            suffixType = 2;
            filenamePreview.setText(FilenameUtil.getFallbackStamp(suffixFormat));

            if (position != 0) {
                increaseRecCount = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the in-progress choice and skip counts; only a first creation reads the stored
        // settings and the clock.
        if (savedInstanceState != null) {
            dateTimeAutoSelectCount = savedInstanceState.getInt("DATE_TIME_AUTO_SELECT_COUNT");
            increaseDateTimeCount = savedInstanceState.getBoolean("INCREASE_DATE_TIME_COUNT");
            recAutoSelectCount = savedInstanceState.getInt("REC_COUNT_AUTO_SELECT_COUNT");
            increaseRecCount = savedInstanceState.getBoolean("INCREASE_REC_COUNT");
            currentTime = savedInstanceState.getLong("CURRENT_TIME");
            suffixType = savedInstanceState.getInt("SUFFIX_TYPE");
            suffixFormat = savedInstanceState.getInt("SUFFIX_FORMAT");
        } else {
            // A fresh dialog skips one callback per spinner, the selection each spinner reports
            // when it is first set up.
            dateTimeAutoSelectCount = 1;
            increaseDateTimeCount = false;

            recAutoSelectCount = 1;
            increaseRecCount = false;

            currentTime = System.currentTimeMillis();
            suffixType = FilenameUtil.getFormatMode();
            suffixFormat = FilenameUtil.getFormatStyle();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        dialogView = onCreateView(inflater, null, savedInstanceState);
        builder.setView(dialogView);
        onViewCreated(dialogView, savedInstanceState);
        AlertDialog dlg = builder.create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment calls this again after onCreateDialog; the dialog's view is kept, so its spinners update its preview.
        if (dialogView != null) {
            return dialogView;
        }
        View vFrame = inflater.inflate(R.layout.dialog_default_filename, null);

        final Resources res = getResources();

        filenameInput = vFrame.findViewById(R.id.default_filename_input);
        filenamePreview = vFrame.findViewById(R.id.default_filename_preview);
        Drawable backgroundDrawable = filenameInput.getBackground();
        // Tints the input's existing background, and the same drawable is set back through ViewCompat.
        backgroundDrawable.setColorFilter(getResources().getColor(R.color.settings_edit_color), PorterDuff.Mode.SRC_ATOP);
        ViewCompat.setBackground(filenameInput, backgroundDrawable);

        String text = FilenameUtil.getFilenamePrefix();

        filenameInput.setText(text);
        filenameInput.requestFocus();
        // Places the cursor after the existing prefix so typing appends to it.
        filenameInput.setSelection(text.length());

        // The preview first reflects the current mode and style, before any spinner pick.
        filenamePreview.setText(FilenameUtil.buildNameSuffix(getActivity(), currentTime, suffixType, suffixFormat));

        NDSpinner dateTimeSpinner = vFrame.findViewById(R.id.dateTimeSpinner);
        List<String> optionDateTime = FilenameUtil.getNameFormats(getActivity(), currentTime);

        DefaultFilenameSpinnerAdapter dateTimeSpinnerAdapter = new DefaultFilenameSpinnerAdapter(getActivity(),
                optionDateTime, res.getText(R.string.default_file_date_time));

        dateTimeSpinner.setAdapter(dateTimeSpinnerAdapter);

        dateTimeSpinner.setOnItemSelectedListener(dateTimeSpinnerListener);

        NDSpinner recCountSpinner = vFrame.findViewById(R.id.recCountSpinner);

        // The counter spinner always has exactly these two entries, giving styles 1 and 2.
        List<String> options = Arrays.asList(res.getText(R.string.default_file_rec_1).toString(), res.getText(R.string.default_file_rec_2).toString());

        DefaultFilenameSpinnerAdapter recCountSpinnerAdapter = new DefaultFilenameSpinnerAdapter(getActivity(),
                options, res.getText(R.string.default_file_rec_count));

        recCountSpinner.setAdapter(recCountSpinnerAdapter);

        recCountSpinner.setOnItemSelectedListener(recSpinnerListener);

        Button btn = vFrame.findViewById(R.id.btnCancel);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancelClick(view);
                }
            });
        }

        btn = vFrame.findViewById(R.id.btnSave);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSaveClick(vFrame, v);
                }
            });
        }


        return vFrame;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putLong("CURRENT_TIME", currentTime);
        bundle.putInt("SUFFIX_TYPE", suffixType);
        bundle.putInt("SUFFIX_FORMAT", suffixFormat);

        bundle.putBoolean("INCREASE_DATE_TIME_COUNT", increaseDateTimeCount);
        bundle.putBoolean("INCREASE_REC_COUNT", increaseRecCount);
        // Trace: the user picks date-time position 2, so the flag is true and 2 is saved. The
        // recreated instance then ignores two date-time callbacks before treating selections as
        // user picks; with no such pick it ignores one.
        if (increaseDateTimeCount) {
            bundle.putInt("DATE_TIME_AUTO_SELECT_COUNT", 2);
        } else {
            bundle.putInt("DATE_TIME_AUTO_SELECT_COUNT", 1);
        }

        if (increaseRecCount) {
            bundle.putInt("REC_COUNT_AUTO_SELECT_COUNT", 2);
        } else {
            bundle.putInt("REC_COUNT_AUTO_SELECT_COUNT", 1);
        }
    }

    @Override
    public View getView() {
        return dialogView;
    }
}
