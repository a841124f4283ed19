/*
 * Copies plain text to the system clipboard and reads text from it, using the old text-only
 * clipboard API below Honeycomb and the ClipData-based API from Honeycomb on.
 */
package com.zenrelix.lib.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

public class ClipboardHandler {
	
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void putText(Context context,String text)
	{
		// Both branches ask for the same system service; only the class the result is cast to
		// depends on the SDK level.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
		    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
		            .getSystemService(Context.CLIPBOARD_SERVICE);
		    clipboard.setText(text);
		} else {
		    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
		            .getSystemService(Context.CLIPBOARD_SERVICE);
		    // The label is only a user-visible description of the clip; the text argument is the
		    // content.
		    android.content.ClipData clip = android.content.ClipData
		            .newPlainText("simple text", text);
		    clipboard.setPrimaryClip(clip);
		}
	}
	
	
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static String getText(Context context)
	{
		// Starts empty so that the method returns an empty string, not null, when the clipboard
		// holds no text.
		String lastClip = "";
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
		    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
		            .getSystemService(Context.CLIPBOARD_SERVICE);
		    // getText returns null when the clipboard is empty, so the text is only read when
		    // present.
		    CharSequence clipText = clipboard.getText();
		    if (clipText != null) lastClip = clipText.toString();
		} else {
		    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
		            .getSystemService(Context.CLIPBOARD_SERVICE);
		    // The same null check applies to the newer manager, so an empty clipboard also leaves
		    // lastClip empty.
		    CharSequence clipText = clipboard.getText();
		    if (clipText != null) lastClip = clipText.toString();
		}
		return lastClip;
	}

}
