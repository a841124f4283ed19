/*
 * Builds a content URI for a file through FileProvider. On devices whose manufacturer is Huawei,
 * FileProvider may reject the file with IllegalArgumentException. Before Android N it then returns
 * a plain file URI. From N on it copies the file into a Huawei folder in the app cache, trims that
 * folder toward a 5 MB cap and returns a content URI for the copy. folderSize, trimCache and
 * copyFile serve only that copy path.
 */
package com.zenrelix.voicerecorder.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentUriProvider {

    /**
     * Deletes entries in unsorted listFiles order, adding each length before deleting it, until at
     * least deleteSize bytes are counted; it stops early if the folder runs out.
     */
    private static void trimCache(File dir, long deleteSize) {
        File[] children = dir.listFiles();
        if (children == null || children.length == 0) {
            return;
        }

        long recoverySize = 0;
        for (File child : children) {
            recoverySize += child.length();
            child.delete();

            if (recoverySize >= deleteSize) {
                break;
            }
        }
    }

    /**
     * Copies in 1 KB chunks. The destination is truncated first, and both streams close even if a
     * read or write throws.
     */
    private static void copyFile(File fileToCopy, File destination) throws IOException {
        InputStream in =  new FileInputStream(fileToCopy);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Counts only the direct files, not the contents of subfolders; a missing or empty folder
     * gives 0.
     */
    private static long folderSize(File folder) {
        File[] children = folder.listFiles();
        if (children == null || children.length == 0) {
            return 0;
        }

        long totalSize = 0;
        for (File child : children) {
            if(child.isFile()) {
                totalSize += child.length();
            }
        }

        return totalSize;
    }

    public static Uri getUri(Context context, String authority, File file) {
        if ("Huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            Log.w(ContentUriProvider.class.getSimpleName(), "Using a Huawei device Increased likelihood of failure...");

            // Check the external-files-path, since this is how we normally would retrieve it
            try {
                return FileProvider.getUriForFile(context, authority, file);
            } catch (IllegalArgumentException e) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // Huawei Bug external-files-path on devices prior to Android N
                    Log.w(ContentUriProvider.class.getSimpleName(),
                            "Returning Uri.fromFile to avoid Huawei 'external-files-path' bug for pre-N devices", e);
                    return Uri.fromFile(file);
                } else {
                    // ANR Risk: copy the file to the internal cache storage
                    Log.w(ContentUriProvider.class.getSimpleName(),
                            "ANR Risk -- Copying the file the location cache to avoid Huawei 'external-files-path' bug for N+ devices",
                            e);

                    File dir = new File(context.getCacheDir(), "Huawei");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    final File localFile = new File(dir, file.getName());
                    long folderSize = folderSize(dir);
                    // Example: 4 MB already cached plus a 2 MB file gives 6,291,456 bytes,
                    // 1,048,576 over the 5,242,880 limit, so about 1 MB of older copies is deleted
                    // first.
                    long desiredSize = folderSize + file.length();
                    long limitSize = 5*1024*1024;
                    if(desiredSize > limitSize) {
                        trimCache(dir, desiredSize-limitSize);
                    }

                    try {
                        copyFile(file, localFile);
                        Log.i(ContentUriProvider.class.getSimpleName(),
                                "Completed Android N+ Huawei file copy. Attempting to return the cached file");

                        // The authority's FileProvider paths must cover the cache folder;
                        // otherwise this throws IllegalArgumentException, which neither catch
                        // below handles.
                        return FileProvider.getUriForFile(context, authority, localFile);

                    } catch (IOException e1) {
                        //not much more that we can do here
                        Log.e(ContentUriProvider.class.getSimpleName(), "Failed to copy the Huawei file", e1);
                        Crashlytics.recordException(new IllegalArgumentException("Huawei devices are unsupported for Android N", e1));
                        // Callers must handle a null URI when the copy fails.
                        return null;
                    } catch (OutOfMemoryError error) {
                        Log.e(ContentUriProvider.class.getSimpleName(), "Failed to copy the Huawei file - OutOfMemoryError", error);
                        Crashlytics.recordException(new IllegalArgumentException("Failed to copy the Huawei file - OutOfMemoryError", error));
                        return null;
                    }
                }
            }
        }

        // Other manufacturers go straight here, and any IllegalArgumentException reaches the
        // caller.
        return FileProvider.getUriForFile(context, authority, file);
    }
}
