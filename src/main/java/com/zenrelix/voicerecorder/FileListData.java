/*
 * Keeps two process-wide recording lists, each with its own dirty flag and last timestamp, all
 * static. Every accessor selects by index: 1 picks the allRecordings fields, and any other value
 * picks the favorites fields. LoadFilesTaskFragment resets a list's timestamp to 0, clears and
 * refills the list through getInstance, and clears its dirty flag when the load finishes.
 */
package com.zenrelix.voicerecorder;

import java.util.ArrayList;

public class FileListData {

	private static boolean allRecordingsDirty = false;
	private static boolean favoritesDirty = false;

	private static long allRecordingsTimestamp = 0;
	private static long favoritesTimestamp = 0;

     
     
     /**
      * Each list is created on the first getInstance call for its index. After that the same
      * object is returned and changed in place, so anyone holding it sees every reload.
      */
     private static ArrayList<RecFileData> allRecordingsList;
     private static ArrayList<RecFileData> favoritesList;
     
     public static void setDataDirty(int index, boolean status) {
    	 if (index == 1) {
    		 allRecordingsDirty = status;
    	 } else {
    		 favoritesDirty = status;
    	 }  	 
     }
     
     public static boolean getDataDirty(int index) {
    	 if (index == 1) {
    		 return allRecordingsDirty;
    	 } else {
    		 return favoritesDirty;
    	 }
     }

	public static void setLastTimestamp(int index, long val) {
		if (index == 1) {
			allRecordingsTimestamp = val;
		} else {
			favoritesTimestamp = val;
		}
	}

	public static long getLastTimestamp(int index)  {
		if (index == 1) {
			return allRecordingsTimestamp;
		} else {
			return favoritesTimestamp;
		}
	}
     
	 // Lazily created shared list per index
      public static ArrayList<RecFileData> getInstance(int index)
      {
          if (index == 1)
          {
	          if (allRecordingsList == null) 
	          {
	        	  allRecordingsList = new ArrayList<RecFileData>();
	          }
	          return allRecordingsList;
          } else {
	          if (favoritesList == null) 
	          {
	        	  favoritesList = new ArrayList<RecFileData>();
	          }
	          return favoritesList;
          }
      }
}
