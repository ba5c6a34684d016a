package com.eldevex.core.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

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
		throw new UnsupportedOperationException("issue 5: ContactUtil.getContactNameAndIdByNumber");
	}
	
	/**
	 * Returns the Uri of the contact's photo, or null.
	 */
	public static Uri getContactPhoto(String contactId, Context context)
	{
		throw new UnsupportedOperationException("issue 5: ContactUtil.getContactPhoto");
	}
}
