/*
 * Reports a caught exception through the analytics library's default tracker, fetched from the
 * application context on every call.
 */
package com.eldevex.core.util;

import com.eldevex.core.EldeVexApplication;
import com.google.analytics.tracking.android.GoogleAnalytics;

/**
 * Google Analytics helpers.
 */
public class GoogleAnalyticsUtil
{
	public static void trackCaughtException(String description, boolean fatal)
	{
		GoogleAnalytics.getInstance(EldeVexApplication.getContext()).getDefaultTracker().sendException(description, fatal);
	}
}
