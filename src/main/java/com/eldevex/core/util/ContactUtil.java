package com.eldevex.core.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Contact lookups for the caller ID.
 */
public class ContactUtil
{
	/**
	 * Returns {name, contact id, photo id, lookup key} of the contact with that number, each ""
	 * when there is none.
	 */
	public static String[] getContactNameAndIdByNumber(ContentResolver contentResolver, String number)
	{
		String[] contact = {"", "", "", ""};
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, 
				ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup.LOOKUP_KEY};
		
		Cursor cursor = contentResolver.query(uri, projection, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				for (int i = 0; i < projection.length; i++)
				{
					String value = cursor.getString(i);
					contact[i] = (value == null) ? "" : value;
				}
			}
			cursor.close();
		}
		
		return contact;
	}
	
	/**
	 * Returns the Uri of the contact's photo, or null.
	 */
	public static Uri getContactPhoto(String contactId, Context context)
	{
		throw new UnsupportedOperationException("issue 5: ContactUtil.getContactPhoto");
	}
}
