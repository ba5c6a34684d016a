/*
 * Stores two custom alarm entries as JSON and has UXPerpetualAlarm schedule them. It checks that
 * each becomes a repeating alarm at its start date and frequency. It checks that firing one loads
 * a customEvent callback carrying its tranId. It checks that cleanUpAlarm removes one alarm
 * together with its stored entry.
 */
package com.eldevex.core.alarms;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.service.preference.PreferenceService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(HostTestRunner.class)
public class UXPerpetualAlarmTest
{
	private final EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	
	@Test
	public void storedAlarmsAreSetRepeatingTellThePageAndAreCleanedUp() throws Exception
	{
		PreferenceService.setAlarmJson("[{\"tranId\":\"ux-101\",\"startDate\":\"2031-02-03T04:05:06.789\",\"frequency\":60000},"
				+ "{\"tranId\":\"ux-202\",\"startDate\":\"2031-07-08T23:00:00.000\",\"frequency\":3600000}]", app);
		UXPerpetualAlarm.resetAlarms(app);
		// A second reset still leaves two alarms, so resetting replaces the alarms instead of
		// adding to them.
		UXPerpetualAlarm.resetAlarms(app);
		List<ScheduledAlarm> set = uxAlarms();
		assertEquals(2, set.size());
		for (ScheduledAlarm alarm : set)
		{
			boolean first = "ux-101".equals(tranId(alarm));
			// The start dates carry no zone, and the test expects their epoch time read as UTC.
			assertEquals(Instant.parse(first ? "2031-02-03T04:05:06.789Z" : "2031-07-08T23:00:00Z").toEpochMilli(), alarm.triggerAtTime);
			// Each entry's frequency becomes the alarm's repeat interval.
			assertEquals(first ? 60000 : 3600000, alarm.interval);
		}
		
		// The order of the scheduled alarms is not fixed, so the expected tranId is read from the
		// fired alarm itself.
		alarms.fireAlarm(set.get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:com.eldevex.nativecb.callBackScheduledEventArrived('{\"eventType\":\"customEvent\",\"eventId\":\""
				+ tranId(set.get(0)) + "\",\"eventData\":\"\"}');",
				shadowOf(app.getJavaScriptInterface().getParentWebView()).getLastLoadedUrl());
		
		// Both the scheduled alarm and the stored JSON entry for that tranId must go, while the
		// other entry stays.
		UXPerpetualAlarm.cleanUpAlarm("ux-101", app);
		assertEquals(1, uxAlarms().size());
		assertEquals("ux-202", tranId(uxAlarms().get(0)));
		JSONArray stored = new JSONArray(PreferenceService.getAlarmJson(app));
		assertEquals(1, stored.length());
		assertEquals("ux-202", stored.getJSONObject(0).getString("tranId"));
	}
	
	private List<ScheduledAlarm> uxAlarms()
	{
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
		{
			// Only alarms aimed at UXPerpetualAlarm count, so other alarms the start schedules are
			// ignored.
			if (UXPerpetualAlarm.class.getName().equals(intent(alarm).getComponent().getClassName()))
			{
				found.add(alarm);
			}
		}
		return found;
	}
	
	private static Intent intent(ScheduledAlarm alarm)
	{
		// Robolectric keeps the intent the PendingIntent was made from, and its extras carry the
		// tranId.
		return shadowOf(alarm.operation).getSavedIntent();
	}
	
	private static String tranId(ScheduledAlarm alarm)
	{
		return intent(alarm).getStringExtra("tranId");
	}
}
