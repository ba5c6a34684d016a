/*
 * Checks two parts of EldeVexAnalyticsUtil. trackEvent queues into the PSAnalytics table only the
 * events MasterControl.PSAnalyticsSettings allows, and tells the page when it is given a
 * JavaScriptInterface. dispatch stops before its probe when no network is active. Every value
 * carries a tag unique to this run, so queued finds only this test's rows among those the app
 * start queues.
 */
package com.eldevex.core.util;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.eldevex.core.EldeVexApplication;

import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(HostTestRunner.class)
public class EldeVexAnalyticsUtilTest
{
	private final EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
	private final EldeVexAnalyticsUtil analytics = EldeVexAnalyticsUtil.getInstance(app);
	// the app's start queues its own events: this test's values end in a tag
	private final String tag = "|" + System.nanoTime();
	
	@Test
	public void trackEventQueuesOnlyTheEventsEnabledInTheBitmapAndDispatchNeedsANetwork() throws Exception
	{
		// Disabling 45 drops the 45 event, while 13 and 44 are queued with status waiting. After 0
		// is disabled, even an event of 44 is not queued, as the missing -master-off row shows.
		MasterControl.PSAnalyticsSettings.disable(45);
		analytics.trackEvent("45" + tag, null);
		analytics.trackEvent("13" + tag, null);
		analytics.trackEvent("44" + tag, app.getJavaScriptInterface());
		MasterControl.PSAnalyticsSettings.disable(0);
		analytics.trackEvent("44" + tag + "-master-off", null);
		JSONArray rows = queued();
		assertEquals("[{\"id\":\"" + rows.getJSONObject(0).getString("id") + "\",\"val\":\"13" + tag + "\",\"status\":\"waiting\"},"
				+ "{\"id\":\"" + rows.getJSONObject(1).getString("id") + "\",\"val\":\"44" + tag + "\",\"status\":\"waiting\"}]", rows.toString());
		
		// Only the 44 event was given the JavaScriptInterface. Once the looper runs, the page
		// receives trackPSAnalyticsCB with that row's id and one row affected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:com.eldevex.nativecb.trackPSAnalyticsCB('{\"lastRowId\":\"" + rows.getJSONObject(1).getString("id")
				+ "\",\"rowsAffected\":\"1\"}');", shadowOf(app.getJavaScriptInterface().getParentWebView()).getLastLoadedUrl());
		
		// event 0 off: no dispatch; on, with no network: the dispatch stops before its probe
		assertTrue(HostTestRunner.awaitAppIdle());
		ShadowLog.clear();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// The first dispatch, with event 0 disabled, logs nothing. The second, with 0 enabled and
		// no network, logs the abort line exactly once.
		analytics.dispatch(null, null);
		MasterControl.PSAnalyticsSettings.enable(0);
		analytics.dispatch(null, null);
		assertTrue(HostTestRunner.awaitAppIdle());
		assertEquals("[No network connection. Aborting dispatch]",
				ShadowLog.getLogsForTag("EldeVexAnalyticsUtil#dispatch").stream().map(log -> log.msg).collect(Collectors.toList()).toString());
	}
	
	private JSONArray queued() throws Exception
	{
		// Rows are ordered by id, so the expected JSON lists 13 before 44.
		return app.getDatabaseHelper().execSQLWithResult("SELECT id, val, status FROM PSAnalytics WHERE val LIKE '%" + tag + "%' ORDER BY id", app)
				.getJSONArray("results");
	}
}
