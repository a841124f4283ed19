/*
 * Resolves app-specific folders on external storage, building the path by hand before Froyo and
 * using the context's external directories from Froyo on, and deletes the plain files in a
 * directory.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class StoragePath {

    static final String EXT_STORAGE_ROOT = "/Android/data/";
    static final String CACHE = "/cache";

    // Returns a directory with the given name in the app's external storage
    public static File getPath(Context context, String folder) {

        int sdk = Build.VERSION.SDK_INT;
        if(sdk < Build.VERSION_CODES.FROYO) {
            return new File(Environment.getExternalStorageDirectory()
                    , EXT_STORAGE_ROOT + context.getPackageName() + "/" + folder);
        } else {
            // getExternalFilesDir can return null when storage is unavailable, and File then
            // treats the folder as a relative path.
            return new File(context.getExternalFilesDir(null), folder);
        }

    }

    public static File getCachePath(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        if(sdk < Build.VERSION_CODES.FROYO) {
            return new File(Environment.getExternalStorageDirectory()
                    , EXT_STORAGE_ROOT + context.getPackageName() + CACHE);
        } else {
            return context.getExternalCacheDir();
        }

    }


    public static void deleteAllFiles(File path)
    {
        if(path.isDirectory())
        {
            // Only direct children that are files are deleted; subdirectories and their contents
            // are left in place.
            File[] fList = path.listFiles();
            for(File f:fList)
            {
                if(f.isFile())
                {
                    f.delete();
                }
            }
        }
    }
}
