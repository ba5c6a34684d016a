package com.eldevex.core.util;

/**
 * Google Analytics helpers.
 */
public class GoogleAnalyticsUtil
{
	public static void trackCaughtException(String description, boolean fatal)
	{
		throw new UnsupportedOperationException("issue 5: GoogleAnalyticsUtil.trackCaughtException");
	}
}
