/*
 * Carries one row of the recording list, either a file entry or a header, and can turn part of it
 * into a single string.
 */
package com.zenrelix.voicerecorder;

import java.io.File;

public class RecFileData {
	String timestamp;
	String duration;
	String format;
	int size;
	String note;
	File file;
	String name;
	String headerTitle;
	boolean isHeader; // true if it is a header
	boolean favorite = false;
	String filename;
	String durationString;
	int syncStatus;

	/**
	 * Joins timestamp, duration and syncStatus with "--" and adds a trailing one; for example,
	 * "ts", "30" and 1 give "ts--30--1--", and a null string appears as "null".
	 */
	public String getSharedPrefsValue(){
		return timestamp + "--" + duration + "--" + syncStatus + "--";
	}
}
