/*
 * Holds package-visible references to the views of one recording list row, plus an id and a
 * translate animation, so the row's views can be reached without searching the hierarchy again.
 */
package com.zenrelix.voicerecorder.ui.adapters;

import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class RecItemViewHolder {
    TextView filename;
    TextView headerTitle;
    ImageView note;
    TextView phoneNumber;
    ImageView recordImage;
    TextView recordDuration;
    TextView recordDate;
    ImageView rowBar;
    TranslateAnimation translateAnim;
    int id;
    ImageView cloud;
    View overflow;
}
