/*
 * Callback pair a dialog invokes for its positive and negative choices.
 */
package com.zenrelix.voicerecorder;

public interface IFragmentAlertDialog {
	public  void doPositiveClick();
	public  void doNegativeClick();
}
