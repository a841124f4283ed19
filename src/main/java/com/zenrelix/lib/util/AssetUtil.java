/*
 * Reads a text asset into one string, joining its lines with newline characters, and returns
 * whatever was read if an IOException occurs.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtil
{
    private static final String TAG = "AssetUtil";


    public static String readFile(Context context, String path) {
		StringBuilder sb = new StringBuilder();

        InputStream is = null;
		try {
            AssetManager am = context.getAssets();
            is = am.open(path);

			BufferedReader reader;

			reader = new BufferedReader(new InputStreamReader(is));

			String temp;
			boolean firstLine = true;
			// readLine strips line terminators, so a newline is put back only between lines; a
			// trailing newline and CRLF endings are not kept.
			while (( temp = reader.readLine() ) != null) {

				if(! firstLine)
				{
					sb.append("\n");
				}else
				{
					firstLine = false;
				}
                sb.append(temp);
				
			}

		} catch (IOException e) {
			Log.e(TAG, "readFile", e);
			
		}finally
        {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "readFile::is.close", e);
            }
        }
		
		// A missing asset gives an empty string rather than null.
		return sb.toString();
	}


}
