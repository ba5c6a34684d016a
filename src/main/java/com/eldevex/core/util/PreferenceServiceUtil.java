/*
 * Turns the manual GA exceptions preference into a boolean that is true only when the stored value
 * is exactly "1".
 */
package com.eldevex.core.util;

import android.content.Context;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.core.service.preference.PreferenceService;

public class PreferenceServiceUtil
{
	public static boolean shouldAllowManualGAException( final Context context )
	{
		String allow = PreferenceService.getAllowManualGAExceptions( context );
		return Text.equals( allow, "1" );
	}
}
