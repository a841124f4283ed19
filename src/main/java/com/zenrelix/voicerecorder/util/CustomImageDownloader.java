/*
 * Image downloader that treats URIs the base class does not handle itself as contact photos and
 * reads them through the ContentResolver.
 */
package com.zenrelix.voicerecorder.util;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.InputStream;

public class CustomImageDownloader extends BaseImageDownloader {

    Context context;
    /**
     * @param context Application context
     */
    public CustomImageDownloader(Context context) {
        super(context);
        this.context=context;
    }

    // Loads the contact photo for the given contact id
    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra)  {
        Uri photoUri= Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,String.valueOf(imageUri));
        return (ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),photoUri));
    }
}
