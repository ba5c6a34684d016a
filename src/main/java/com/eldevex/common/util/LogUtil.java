/*
 * Sends each log message to the Android log at a chosen level and also broadcasts it in an intent
 * carrying the severity, tag and message, so other components can receive log lines. The
 * one-letter helpers only fix the severity string and delegate to log, which does both steps in
 * that order.
 */
package com.eldevex.common.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;

/**
 * Simple class used for logging activities<br>
 * <br>
 * The log method will call native Log methods and also broadcast a logging intent for apps to register
 * for if they want<br>
 */
public class LogUtil 
{
	
	/**
	 * log matches these strings with Text.equals, so a caller passing its own severity string must
	 * use exactly one of these values to reach the matching native log level.
	 */
	public static final String SEVERITY_DEBUG   = "DEBUG";
	public static final String SEVERITY_ERROR   = "ERROR";
	public static final String SEVERITY_INFO    = "INFO";
	public static final String SEVERITY_VERBOSE = "VERBOSE";
	public static final String SEVERITY_WARN    = "WARN";
	
	/**
	 * Action name and extra keys of the broadcast built in log; a receiver filters on LOG_INTENT
	 * and reads the three extras by these keys.
	 */
	public static final String LOG_INTENT 		 = "com.eldevex.android.intent.logIntent";
	public static final String LOG_SERVERITY 	 = "logServerity";
	public static final String LOG_TAG 		 = "logTag";
	public static final String LOG_MESSAGE 	 = "logMessage";
	
	public static void i(String tag, String message, Context context)
	{
		log(SEVERITY_INFO, tag, message, context);
	}
	
	public static void d(String tag, String message, Context context)
	{
		log(SEVERITY_DEBUG, tag, message, context);
	}
	
	public static void e(String tag, String message, Context context)
	{
		log(SEVERITY_ERROR, tag, message, context);
	}
	
	public static void w(String tag, String message, Context context)
	{
		log(SEVERITY_WARN, tag, message, context);
	}
	
	public static void v(String tag, String message, Context context)
	{
		log(SEVERITY_VERBOSE, tag, message, context);
	}
	
	/**
	 * A severity other than the five constants writes nothing to the native log but is still
	 * broadcast unchanged; for example, "TRACE" only goes out in the intent.
	 */
	public static void log(String serveity, String tag, String message, Context context)
	{
		if (Text.equals(SEVERITY_ERROR, serveity))
		{
			Log.e(tag, message);
		}else if (Text.equals(SEVERITY_DEBUG, serveity))
		{
			Log.d(tag, message);
		}else if (Text.equals(SEVERITY_INFO, serveity))
		{
			Log.i(tag, message);
		}else if (Text.equals(SEVERITY_WARN, serveity))
		{
			Log.w(tag, message);
		}else if (Text.equals(SEVERITY_VERBOSE, serveity))
		{
			Log.v(tag, message);
		}
		Intent logIntent = new Intent(LOG_INTENT);
		logIntent.putExtra(LOG_SERVERITY, serveity);
		logIntent.putExtra(LOG_TAG, tag);
		logIntent.putExtra(LOG_MESSAGE, message);
		// The broadcast is sent unconditionally, so context must not be null; a null context fails
		// here after the native log line has already been written.
		context.sendBroadcast(logIntent);
	}
	
	
}
