/*
 * Extracts one named text entry from a zip stored as a raw resource and returns its lines joined
 * by newlines. A missing entry or any exception gives back the text gathered so far, which is
 * often empty.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RawUtils
{
    private static final String TAG = "RawUtils";


    public static String unzipTextFiles(Context context, int resource, String fileName) {
        StringBuilder sb = new StringBuilder();

        ZipInputStream zipIs = null;
        try {
            zipIs = new ZipInputStream(context.getResources().openRawResource(resource));


            ZipEntry ze;

            while ((ze = zipIs.getNextEntry()) != null) {
                String zipFilename = ze.getName();
                // Matching is exact on the full entry path, so a file inside a folder must be
                // named with its folder prefix, for example "docs/a.txt".
                if(zipFilename.equals(fileName)) {
                    BufferedReader reader;

                    // The reader wraps the zip stream, whose reads stop at the end of the current
                    // entry, so readLine returns null there. The reader is left open because
                    // closing it would close the whole zip.
                    reader = new BufferedReader(new InputStreamReader(zipIs));

                    String line;
                    boolean firstLine = true;
                    while (( line = reader.readLine() ) != null) {

                        if(! firstLine)
                        {
                            sb.append("\n");
                        }else
                        {
                            firstLine = false;
                        }
                        sb.append(line);

                    }

                    zipIs.closeEntry();
                    break;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "unzipTextFiles", e);

        }finally
        {
            try {
                if (zipIs != null) {
                    zipIs.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "unzipTextFiles::zipIs.close", e);
            }
        }

        return sb.toString();
    }
}
