// Stand-in for Google Analytics for Android SDK v2 (libGoogleAnalyticsV2): the library is not in
// the registries served here, so the members the app calls are written from their call sites.
// activityStart sends the activity's view through the default Tracker, which records and logs it.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker 
{
	private static final EasyTracker INSTANCE = new EasyTracker();
	
	private EasyTracker()
	{
	}
	
	public static EasyTracker getInstance()
	{
		return INSTANCE;
	}
	
	public void activityStart(Activity activity)
	{
		GoogleAnalytics.getInstance(activity).getDefaultTracker().sendView(activity.getClass().getName());
	}
	
	public void activityStop(Activity activity)
	{
		Log.i("EasyTracker", "activityStop " + activity.getClass().getName());
	}
}
