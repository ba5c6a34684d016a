// Stand-in for Google Analytics for Android SDK v2 (libGoogleAnalyticsV2): the library is not in
// the registries served here, so the members the app calls are written from their call sites.
// Nothing leaves the device: the default Tracker records and logs what it is asked to send.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics 
{
	private static GoogleAnalytics instance;
	
	private final Tracker defaultTracker = new Tracker(this);
	private boolean appOptOut = false;
	
	private GoogleAnalytics()
	{
	}
	
	/**
	 * Ignores the context, which the real getInstance uses to set up the library.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new GoogleAnalytics();
		}
		return instance;
	}
	
	public Tracker getDefaultTracker()
	{
		return defaultTracker;
	}
	
	/**
	 * While opted out, the trackers drop what they are asked to send.
	 */
	public void setAppOptOut(boolean optOut)
	{
		Log.i("GoogleAnalytics", "setAppOptOut " + optOut);
		appOptOut = optOut;
	}
	
	public boolean getAppOptOut()
	{
		return appOptOut;
	}
}
