/*
 * Eagerly created singleton whose one method delegates to Text.stripNonNumericCharacters, so a
 * null number gives null and only ASCII digits remain.
 */
package com.eldevex.common.sdk.org.metova.mobile.rt.system.phone;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;

public class MobilePhone 
{
	private static final MobilePhone INSTANCE = new MobilePhone();
	
	private MobilePhone()
	{
	}
	
	public static MobilePhone instance()
	{
		return INSTANCE;
	}
	
	/**
	 * The number with everything but its digits removed: "+1 (555) 123-4567" gives "15551234567".
	 */
	public String getStrippedNumber(String number)
	{
		return Text.stripNonNumericCharacters(number);
	}
}
