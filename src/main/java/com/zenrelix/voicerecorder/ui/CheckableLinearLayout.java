/*
 * A LinearLayout that keeps a checked flag for list use and mirrors it onto its background
 * drawable's state, so a state-list background can redraw as checked or unchecked.
 */
package com.zenrelix.voicerecorder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout
    implements Checkable {
  private boolean checked = false;

  public CheckableLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setChecked(boolean checked) {
    this.checked = checked;
    if (checked) {
      getBackground().setState(new int []{ android.R.attr.state_checked });
    } else {
      getBackground().setState(new int []{ -android.R.attr.state_checked });
    }
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public void toggle() {
    // Only the flag flips here; the background state changes only in setChecked.
    checked = !checked;
  }

}
