package com.zenrelix.voicerecorder.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner of filename suffix options. The closed spinner always shows the title, so it reads as a
 * menu; the open list shows the options, and each position's item is its option string.
 */
public class DefaultFilenameSpinnerAdapter extends ArrayAdapter<String> {

    private final CharSequence title;

    public DefaultFilenameSpinnerAdapter(Context context, List<String> options, CharSequence title) {
        super(context, android.R.layout.simple_spinner_item, options);
        // Dropdown rows use the platform dropdown layout and show their option text, because only
        // getView is overridden.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.title = title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed view keeps the spinner item layout, but its text is the title whatever
        // position is selected.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(title);
        return view;
    }
}
