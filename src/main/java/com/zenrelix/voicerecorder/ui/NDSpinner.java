package com.zenrelix.voicerecorder.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class NDSpinner extends androidx.appcompat.widget.AppCompatSpinner {
    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override

    // The normal onItemSelected call is not called when the same item is
    // selected.
    public void setSelection(int position, boolean animate) {
        // Read before super.setSelection changes the position, so picking the current item again
        // is still detected.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    public  NDSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
    }


    @Override
    public void setSelection(int position) {
        // Same as the two-argument overload: picking the current position again also notifies the
        // listener.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }

    }
}
