package com.eldevex.core.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.eldevex.common.sdk.org.metova.mobile.rt.system.phone.MobilePhone;
import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.core.service.preference.PreferenceService;

public class NumbersUtil
{	
	/**
	 * Returns the device's line 1 number, cut to its last trim-length characters when it is longer
	 * than the match trim length preference; null when the device does not expose the number.
	 */
	public static String getPhoneNumber(final Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String phoneNumber = telephonyManager.getLine1Number();
		
		Integer trimLength = Integer.parseInt( PreferenceService.getMatchTrimLength( context ));
		
		if( phoneNumber != null && phoneNumber.length()> trimLength )
		{
			// Keeps the last trimLength characters; e.g. a 12-character number with a trim length
			// of 10 loses its first 2.
			return phoneNumber.substring(phoneNumber.length()- trimLength );
		}
		
		return phoneNumber;
	}
	
	public static String getLast10Digits(final String phoneNumber,Context context)
	{
		String result		= null;
		result 				= MobilePhone.instance().getStrippedNumber(phoneNumber);
		String trimLength 	= PreferenceService.getUXSharedPreference( "trimLength", context );
		
		// A "trimLength" UX preference, when set, overrides the match trim length.
		if( Text.isNull( trimLength ) )
		{
			trimLength 		= PreferenceService.getMatchTrimLength(context);
		}
		
		Integer intTrimLength 	= Integer.parseInt( trimLength );
		Integer length 			= result.length();
		if( length > intTrimLength )
		{
			// Keeps the trailing intTrimLength characters; e.g. 11 digits with a trim length of 10
			// drops the leading digit.
			result = result.substring( (length - intTrimLength), length );
		}
		return result;
	}
	
	//Doesn't have hyphens
	//Is 10 numbers long
	public static boolean isValidNumber(String number)
	{
		return number.length() == 10 && Text.isNumeric( number );
	}
}
