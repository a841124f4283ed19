/*
 * Lists the files in one folder that end in .mp3, .m4a or .wav and have a Recordings entry, newest
 * timestamp first, and turns a file plus its entry into a RecFileData. Filtering, sorting and
 * building all look the entry up by file name through Recordings.loadRecording.
 */
package com.zenrelix.voicerecorder.util;

import android.util.Log;

import com.zenrelix.voicerecorder.audio.RecFileData;
import com.zenrelix.voicerecorder.dbmodel.Recordings;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class MemoryManager {

	private String folderPath;
	private final int count = 0;

	public MemoryManager(String path) {
		folderPath = path;
	}

	public static String getExtension(String str) {
		// Takes the text after the last dot: 'a.b.mp3' gives 'mp3', and a name with no dot gives
		// an empty string.
		int pos = str.lastIndexOf(".");
		String ext;
		if (pos == -1)
			ext = "";
		else
			ext = str.substring(pos + 1);

		return ext;
	}

	private static boolean isRecordingFile(File dir, String filename) {
		boolean result = false;
		Recordings record = Recordings.loadRecording(filename);
		// The record is loaded before the extension test, so every entry in the folder costs a
		// lookup. The match is case-sensitive, so '.MP3' is left out.
		if ((filename.endsWith(".mp3") || filename.endsWith(".m4a") || filename.endsWith(".wav")) && record != null) {
			result = true;
		}

		return result;
	}

	public File[] listRecordings() {
		File[] files;
		try {
			Log.d("MemoryManager", "FOLDER IS " + folderPath);
			files = new File(folderPath).listFiles((dir, filename) -> isRecordingFile(dir, filename));
			if (files == null) {
				// listFiles returns null when the folder is missing or cannot be read.
				return null;
			}
			// Sorts in descending order: timestamps 1700 and 1600 give -1, putting 1700 first. A
			// missing record or timestamp on either side compares as equal, and each comparison
			// loads both records again.
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					Long timestampm1;
					Recordings rec1 = Recordings.loadRecording(f1.getName());
					int result = 0;
					if (rec1 != null) {
						String timestamp = rec1.getTimeStamp();
						if (timestamp != null) {
							timestampm1 = Long.parseLong(timestamp);
							
							Long timestampm2;
							Recordings rec2 = Recordings.loadRecording(f2.getName());
							if (rec2 != null) {
								timestamp = rec2.getTimeStamp();
								if (timestamp != null) {
									timestampm2 = Long.parseLong(timestamp);
									if (timestampm1 > timestampm2) {
										result = -1;
									} else if (timestampm1 < timestampm2) {
										result = 1;
									}
								}
							}
						}
					}
					return result;
				}
			});
		} catch (Exception e) {
			Log.e("MemoryManager", "ERROR", e);
			// A timestamp that Long.parseLong cannot read ends up here, so the whole list becomes
			// null.
			return null;
		}

		return files;
	}

	public RecFileData buildRecFileData(String filename, File file) {
		RecFileData rec = null;
		try {
			rec = new RecFileData();
			rec.setSelected(false);
			Recordings recordFrag = Recordings.loadRecording(filename);
			if (recordFrag == null) {
				return null;
			}

			rec.setDate(recordFrag.getTimeStamp());

			rec.setDuration(String.valueOf(recordFrag.getDuration()));
			rec.setDurationMs(recordFrag.getDurationInMS());

			// For 'memo.v2.m4a' the title is 'memo.v2' and the extension 'M4A'.
			String preffix = stripExtension(filename);
			rec.setFileName(filename);
			rec.setTitle(preffix);
			rec.setSizeBytes(file.length());
			rec.setPosition(recordFrag.getSyncStatus());
			rec.setExtension(getExtension(filename).toUpperCase());
			rec.setFile(file);
			rec.setTag(recordFrag.getBookmark());
		} catch (Exception e) {
			rec = null;
		}

		return rec;
	}

	public String stripExtension(String str) {
		String copy = null;

		int pos = str.lastIndexOf(".");

		if (pos != -1) {
			copy = str.substring(0, pos);
		} else {
			copy = str;
		}
		return copy;
	}
}
