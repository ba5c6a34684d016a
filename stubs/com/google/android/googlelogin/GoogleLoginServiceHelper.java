// Stand-in for the legacy Google login client library (com.google.android.googlelogin, the
// pre-ICS account picker): it is in no registry served here and there is no Google login service
// to ask. The app calls it only below Android 4.0 (newer platforms read AccountManager
// instead), so the stand-in only logs the request and answers nothing.
package com.google.android.googlelogin;

import android.app.Activity;
import android.util.Log;

public class GoogleLoginServiceHelper 
{
	/**
	 * In this stub the activity never gets a result for requestCode.
	 */
	public static void getAccount(Activity activity, int requestCode, boolean requireGoogle)
	{
		Log.i("GoogleLoginServiceHelper", "getAccount(" + requestCode + ", " + requireGoogle + "): no login service, no answer");
	}
}
