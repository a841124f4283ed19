/*
 * Lets the image loader fetch contact photos: any image source the base downloader passes here is
 * taken as a contact id, and that contact's photo stream is returned.
 */
package com.zenrelix.voicerecorder;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class CustomImageDownloader extends BaseImageDownloader {

	Context m_context;
	public CustomImageDownloader(Context context) {
		super(context);
		m_context = context;
	}
	
	
    @Override
    protected InputStream getStreamFromOtherSource(String Contact_Id, Object extra) throws IOException {
        // Appends the id to the Contacts content URI. The photo stream is null when the contact
        // has no photo.
        Uri my_contact_Uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(Contact_Id));
        InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(m_context.getContentResolver(),my_contact_Uri);
        return photo_stream;
    }

}
