/*
 * Broadcasts the push SDK's message and error intents straight to the app and reads back what the
 * app keeps. It checks the row stored in the ralnevan table and the status-bar notification posted
 * under that row's id. It also checks the tracking labels sent on the local broadcast bus, the
 * campaign tracking requests made through the bridge, and the analytics rows queued when
 * registration succeeds or fails. deliver sends one broadcast, idles the main looper so the
 * receiver runs, then finds the row by its notifyId.
 */
package com.eldevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.util.CryptoUtil;
import com.eldevex.core.util.NotificationUtil;
import com.ralnevan.sdk.api.RalnevanBroadcastReceiver;
import com.ralnevan.sdk.api.RalnevanSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class RalnevanNotifierTest
{
	private final EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
	
	@Test
	public void messagesOfEachTypeAreStoredShownAndTracked() throws Exception
	{
		final List<String> labels = new ArrayList<String>();
		// Every track-event broadcast appends its label in arrival order, so the final comparison
		// checks both which labels were sent and their order.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				labels.add(intent.getStringExtra(Constants.TRACKER_LABEL_EXTRA));
			}
		}, new IntentFilter(Constants.TRACK_EVENT_INTENT));
		
		// The array is indexed by message type, and type 0's label is empty.
		String[] expected = {"", "Resync", "Fetch UI", "Pushed Message", "Pushed Message with Tracking", "Payment Notification"};
		for (int type = 0; type <= 5; type++)
		{
			// titles of 6 to 11 bytes: Base64 with two, one and no "=" of padding
			String title = "Sale! " + "?>>>>".substring(0, type);
			// For example, type 1 gives "Sale! ?", 7 bytes; 7 mod 3 is 1, so its Base64 ends in
			// two "=". The plain messageTitle contains an apostrophe, which must come back
			// unchanged from the row.
			JSONObject row = deliver("{\"nT\":\"" + base64(title) + "\",\"nM\":\"" + base64("50% off???>>") 
					+ "\",\"messageTitle\":\"O'Brien\",\"messageBody\":\"body\"}", "{\"messageType\":" + type + "}");
			assertEquals(Integer.toString(type), row.getString("messageType"));
			assertEquals("O'Brien", row.getString("messageTitle"));
			assertEquals("body", row.getString("message"));
			// keyFrom is taken from the intent's "from" extra.
			assertEquals("sender", row.getString("keyFrom"));
			Notification notification = notification(row);
			// Types 0 and 1 are still stored and tracked, but they post no notification.
			if (type < 2)
			{
				assertNull(notification);
				continue;
			}
			// The ticker and the content title both come from the decoded nT, and the content text
			// from the decoded nM.
			assertEquals(title, notification.tickerText.toString());
			assertEquals(title, shadowOf(notification).getContentTitle().toString());
			assertEquals("50% off???>>", shadowOf(notification).getContentText().toString());
		}
		assertEquals(Arrays.asList(expected), labels);
		
		// the notification goes once its time is up
		NotificationUtil.showStatusBarNotification("t", "t", "t", "77", 100, app);
		// The notification must exist at once and be gone within 10 s, polled every 20 ms.
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		assertTrue(shadowOf(manager).getNotification(77) != null);
		long deadline = System.currentTimeMillis() + 10000;
		while (shadowOf(manager).getNotification(77) != null && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(20);
		}
		assertNull(shadowOf(manager).getNotification(77));
	}
	
	@Test
	public void missingOrBadTitleFallsBackToTheResourceStrings() throws Exception
	{
		// The first case has empty content. The second has an nT with "%", which is not in the
		// Base64 alphabet. Both use the resource strings, and both show empty text.
		for (String content : new String[] {"", "{\"nT\":\"%%%%\",\"nM\":\"A\"}"})
		{
			Notification notification = notification(deliver(content, "{\"messageType\":3}"));
			assertEquals(app.getString(R.string.notification_ticker), notification.tickerText.toString());
			assertEquals(app.getString(R.string.notification_title), shadowOf(notification).getContentTitle().toString());
			assertEquals("", shadowOf(notification).getContentText().toString());
		}
	}
	
	@Test
	public void types4And5WithABatchIdSendTheCampaignTracking() throws Exception
	{
		final List<String[]> requests = new CopyOnWriteArrayList<String[]>();
		// Keeps the same WebView but records each request instead of sending it. The calls come
		// from another thread, hence the thread-safe list.
		app.setJavaScriptInterface(new JavaScriptInterface(app, app.getJavaScriptInterface().getParentWebView())
		{
			@Override
			public void sendHTTPRequest(String url, String method, String body, String extraHeaders, String tranId, int timeout)
			{
				requests.add(new String[] {url, method, body, extraHeaders, Integer.toString(timeout)});
			}
		});
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
		// The pin is the SHA-1 of ANDROID_ID and appears in both the URL and the digest.
		String pinHash = CryptoUtil.sha1HashIt("a1b2c3d4e5");
		
		// Only a type 4 or 5 message that has a batchId makes a request: type 3 with a batchId and
		// type 4 without one make none, so exactly two are expected.
		deliver("", "{\"messageType\":3,\"batchId\":\"b3\"}");
		deliver("", "{\"messageType\":4}");
		deliver("", "{\"messageType\":4,\"batchId\":\"b4\"}");
		deliver("", "{\"messageType\":5,\"batchId\":\"b'5\"}");
		long deadline = System.currentTimeMillis() + 10000;
		while (requests.size() < 2 && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(20);
		}
		assertEquals(2, requests.size());
		for (String[] request : requests)
		{
			// The two requests may arrive in either order, so the batch id is taken from the URL.
			String batchId = request[0].contains("/b4/") ? "b4" : "b'5";
			assertEquals("https://services.campaign-host.example/FO.TrackingService.XCampaignTrack/xt/"
					+ (batchId.equals("b4") ? "b4" : "b&#39;5") + "/" + pinHash + "/rec", request[0]);
			assertEquals("GET", request[1]);
			assertEquals("", request[2]);
			JSONArray headers = new JSONObject(request[3]).getJSONArray("extraHeaders");
			assertEquals("Accept", headers.getJSONObject(0).getString("Name"));
			assertEquals("text/plain", headers.getJSONObject(0).getString("Value"));
			assertEquals(CryptoUtil.sha1HashIt(batchId + pinHash + "rec"), headers.getJSONObject(1).getString("Value"));
			assertEquals("X-PSCT-DIGEST", headers.getJSONObject(1).getString("Name"));
			assertEquals("5000", request[4]);
		}
	}
	
	@Test
	public void registrationStoresTheXidAndQueues38AndAnErrorQueues37() throws Exception
	{
		// the application's start registers with the push service when it has no push id
		long deadline = System.currentTimeMillis() + 10000;
		// Idling the main looper on every round lets the registration callbacks posted to it run.
		while (PreferenceService.getRalnevanId(app) == null && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String xid = RalnevanSDK.getXidKey(app);
		assertNotNull(xid);
		assertEquals(xid, PreferenceService.getRalnevanId(app));
		// The string holds exactly one waiting row with that value, so the check covers both the
		// count and the content.
		assertEquals("[\"38|1|" + xid + "\"]", queued("38|1|" + xid));
		
		app.sendBroadcast(new Intent(RalnevanBroadcastReceiver.ACTION_ERROR).setPackage(app.getPackageName())
				.putExtra(RalnevanBroadcastReceiver.EXTRA_ERROR_ID, "SERVICE_NOT_AVAILABLE-" + xid));
		// The error receiver runs only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[\"37|SERVICE_NOT_AVAILABLE-" + xid + "\"]", queued("37|SERVICE_NOT_AVAILABLE-" + xid));
	}
	
	private String queued(String val) throws Exception
	{
		// The value is pasted into the SQL between quotes as written.
		JSONArray rows = app.getDatabaseHelper().execSQLWithResult(
				"SELECT val FROM PSAnalytics WHERE status = 'waiting' AND val = '" + val + "'", app).getJSONArray("results");
		JSONArray vals = new JSONArray();
		for (int i = 0; i < rows.length(); i++)
		{
			vals.put(rows.getJSONObject(i).getString("val"));
		}
		return vals.toString();
	}
	
	/**
	 * The push service's message intent, as the stand-in delivers it; returns the stored row.
	 */
	private JSONObject deliver(String content, String title) throws Exception
	{
		// nanoTime gives each delivery its own notifyId. getJSONObject(0) throws if no row was
		// stored.
		String notifId = Long.toString(System.nanoTime());
		app.sendBroadcast(new Intent(RalnevanBroadcastReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
				.putExtra("com.ralnevan.sdk.NOTIF_ID", notifId)
				.putExtra("from", "sender")
				.putExtra("com.ralnevan.sdk.NOTIFICATION_CONTENT", content)
				.putExtra("NOTIFICATION_TITLE", title));
		shadowOf(Looper.getMainLooper()).idle();
		return app.getDatabaseHelper().execSQLWithResult("SELECT * FROM ralnevan WHERE notifyId = '" + notifId + "'", app)
				.getJSONArray("results").getJSONObject(0);
	}
	
	private Notification notification(JSONObject row) throws Exception
	{
		// The notification id is the stored row's id column.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(row.getInt("id"));
	}
	
	private static String base64(String text)
	{
		// Uses the default charset, which gives the same bytes for these ASCII titles on any
		// ASCII-compatible default.
		return Base64.getEncoder().encodeToString(text.getBytes());
	}
}
