package com.eldevex.core.util;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.eldevex.core.EldeVexApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class EldeVexAnalyticsUtilTest
{
	private final EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
	private final EldeVexAnalyticsUtil analytics = EldeVexAnalyticsUtil.getInstance(app);
	// rows stay in the database for the whole run: each test's values end in their own tag
	private final String tag = "|" + System.nanoTime();
	
	@Test
	public void trackEventQueuesOnlyTheEventsEnabledInTheBitmap() throws Exception
	{
		MasterControl.PSAnalyticsSettings.disable(45);
		analytics.trackEvent("45" + tag, null);
		analytics.trackEvent("13" + tag, null);
		analytics.trackEvent("44" + tag, app.getJavaScriptInterface());
		MasterControl.PSAnalyticsSettings.disable(0);
		analytics.trackEvent("44" + tag + "-master-off", null);
		JSONArray rows = queued();
		assertEquals("[{\"id\":\"" + rows.getJSONObject(0).getString("id") + "\",\"val\":\"13" + tag + "\",\"status\":\"waiting\"},"
				+ "{\"id\":\"" + rows.getJSONObject(1).getString("id") + "\",\"val\":\"44" + tag + "\",\"status\":\"waiting\"}]", rows.toString());
		
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:com.eldevex.nativecb.trackPSAnalyticsCB('{\"lastRowId\":\"" + rows.getJSONObject(1).getString("id")
				+ "\",\"rowsAffected\":\"1\"}');", shadowOf(app.getJavaScriptInterface().getParentWebView()).getLastLoadedUrl());
	}
	
	@Test
	public void dispatchWithNoNetworkSendsNothingAndLeavesTheQueueWaiting() throws Exception
	{
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		WebView page = app.getJavaScriptInterface().getParentWebView();
		page.loadUrl("about:blank");
		analytics.trackEvent("44" + tag, null);
		String before = queued().toString();
		
		analytics.dispatch(null, app.getJavaScriptInterface());
		final CountDownLatch dispatched = new CountDownLatch(1);
		new Handler(EldeVexAnalyticsUtil.getHandlerThreadInstance().getLooper()).post(new Runnable()
		{
			public void run()
			{
				dispatched.countDown();
			}
		});
		assertTrue(dispatched.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(before.contains("\"status\":\"waiting\""));
		assertEquals(before, queued().toString());
		assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
	}
	
	private JSONArray queued() throws Exception
	{
		return app.getDatabaseHelper().execSQLWithResult("SELECT id, val, status FROM PSAnalytics WHERE val LIKE '%" + tag + "%' ORDER BY id", app)
				.getJSONArray("results");
	}
}
