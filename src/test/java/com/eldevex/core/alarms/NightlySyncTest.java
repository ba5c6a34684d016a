/*
 * Fires the nightly sync alarm under several charging states and checks what follows. Charging for
 * more than an hour tells the page with a nightlyResync callback and schedules the next sync 24 h
 * after the stored sync time. Charging for less, or not charging, schedules a retry in 3 h without
 * telling the page. A missing bridge also leads to a 3 h retry. fire checks that exactly one alarm
 * is scheduled before and after each firing.
 */
package com.eldevex.core.alarms;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.service.preference.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(HostTestRunner.class)
public class NightlySyncTest
{
	private static final long HOUR = 3600000L;
	private final EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	
	@Test
	public void chargedAnHourTellsThePageAndSyncsIn24HoursElseRetriesIn3Hours() throws Exception
	{
		// the application's start schedules the first sync
		long deadline = System.currentTimeMillis() + 10000;
		// Waits for the start to store the first scheduled time.
		while ("0".equals(PreferenceService.getNextAutoSyncTime(app)) && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(20);
		}
		ShadowWebView page = shadowOf(app.getJavaScriptInterface().getParentWebView());
		
		PreferenceService.setDeviceCharging(true, app);
		// One minute over the hour, so the charge counts as long enough.
		PreferenceService.setLastChargingTime(System.currentTimeMillis() - HOUR - 60000, app);
		long next = fire(HOUR * 24);
		assertEquals("javascript:com.eldevex.nativecb.callBackScheduledEventArrived('{\"eventType\":\"nightlyResync\",\"eventData\":\"\"}');",
				page.getLastLoadedUrl());
		long lastSync = Long.parseLong(app.getSharedPreferences(Preferences.PREFERENCES, 0).getString(Preferences.AUTO_SYNC_TIME, null));
		// The next alarm is the sync time stored at firing plus 24 h, within 1 s.
		assertTrue(Math.abs(next - HOUR * 24 - lastSync) < 1000);
		
		// Blanking the page lets the check below show that neither 3 h case told the page.
		app.getJavaScriptInterface().getParentWebView().loadUrl("about:blank");
		// One minute short of the hour, so this firing only retries.
		PreferenceService.setLastChargingTime(System.currentTimeMillis() - HOUR + 60000, app);
		fire(HOUR * 3);
		PreferenceService.setDeviceCharging(false, app);
		PreferenceService.setLastChargingTime(0, app);
		fire(HOUR * 3);
		assertEquals("about:blank", page.getLastLoadedUrl());
		
		// Charged long enough, but no bridge to tell yet: retried in 3 h.
		app.setJavaScriptInterface(null);
		PreferenceService.setDeviceCharging(true, app);
		PreferenceService.setLastChargingTime(System.currentTimeMillis() - HOUR - 60000, app);
		fire(HOUR * 3);
	}
	
	/**
	 * Fires the one scheduled sync alarm as the host does and checks that exactly one follows it,
	 * the given interval on; returns its time.
	 */
	private long fire(long interval)
	{
		assertEquals(1, alarms.getScheduledAlarms().size());
		long before = System.currentTimeMillis();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		long next = alarms.peekNextScheduledAlarm().triggerAtTime;
		// The alarm time must be one interval after some moment between the start and end of the
		// firing. For example, with 3 h it lies between before + 3 h and now + 3 h.
		assertTrue(next >= before + interval && next <= System.currentTimeMillis() + interval);
		// The stored next sync time must match the alarm exactly, as a decimal string.
		assertEquals(Long.toString(next), PreferenceService.getNextAutoSyncTime(app));
		return next;
	}
}
