/*
 * Lets a fragment say whether it matches another and hide the keyboard.
 */
package com.zenrelix.voicerecorder;

import android.support.v4.app.Fragment;

public interface IRecFragment {
	
	public  boolean  match(Fragment fragment);
	public void hideKeyboard();
	
}
