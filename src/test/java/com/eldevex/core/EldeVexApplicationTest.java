/*
 * Runs the application's start three times in one test and checks what each start leaves behind.
 * The first start is run by Robolectric from the manifest. The second start has no stored version
 * code, so it applies the defaults again and loads the blocking rules written to EventControl. The
 * third start has a stored version code that matches, so it keeps the user's stored choices. Each
 * start does its work on other threads, so every phase polls with waitFor for a visible result
 * before asserting. All phases share one application and one database, so the PSAnalytics row
 * counts add up from one phase to the next.
 */
package com.eldevex.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.eldevex.core.blocking.CallBlockingReceiver;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.service.services.KeepAliveService;
import com.eldevex.core.util.MasterControl;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class EldeVexApplicationTest
{
	private final EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
	
	/**
	 * Polls every 20 ms and fails the test after 30 s. The condition is checked before the
	 * deadline, so a condition that is already true returns at once without sleeping.
	 */
	private void waitFor(Callable<Boolean> condition) throws Exception
	{
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
	
	private int events(String where)
	{
		// The condition is pasted into the SQL as written. The result is the number of rows in the
		// "results" array.
		return app.getDatabaseHelper().execSQLWithResult("SELECT id FROM PSAnalytics WHERE " + where, app).optJSONArray("results").length();
	}
	
	private String pushAppKey()
	{
		// Null while the push SDK's preferences hold no appKey, as after the third phase clears
		// that file.
		return app.getSharedPreferences("com.ralnevan.sdk", Context.MODE_PRIVATE).getString("appKey", null);
	}
	
	@Test
	public void startAppliesDefaultsOnFirstRunAndOnNewVersionElseStoredChoices() throws Exception
	{
		// first run, started by Robolectric from the manifest
		waitFor(() -> !"0".equals(PreferenceService.getNextAutoSyncTime(app)) && pushAppKey() != null);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, CallBlockingReceiver.class)));
		assertFalse(GoogleAnalytics.getInstance(app).getAppOptOut());
		assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(PreferenceService.getBlockNotificationEnabled(app));
		assertArrayEquals(app.getResources().getIntArray(R.array.psAnalyticsBitmap), PreferenceService.getPSAnalyticsBitmap(app));
		assertEquals("false", PreferenceService.isFirstRun(app));
		assertEquals(2, events("val LIKE '68|%' OR val = '33|0'"));
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm must be due at exactly the time stored as the next sync time. Both come from
		// the same start.
		assertEquals(Long.parseLong(PreferenceService.getNextAutoSyncTime(app)), shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime);
		
		// later run, no version code stored yet ("0", the manifest has 1): defaults again; rules loaded from EventControl
		MasterControl.toggleGoogleAnalytics(false, app);
		app.getDatabaseHelper().executeSQL(app, "INSERT INTO EventControl VALUES (1, 'a', '(321) 555-0147', 1, 1)");
		app.getDatabaseHelper().executeSQL(app, "INSERT INTO EventControl VALUES (1, 'b', '877*', 2, 1)");
		app.onCreate();
		// Each start adds one '36|1' row, so the count is 2 after this start and 3 after the next
		// one.
		waitFor(() -> app.getBlockingManager().getGroupSmsBlockMap().containsKey("877*") && events("val = '36|1'") == 2);
		// The rule was written as a punctuated number, but the test expects it keyed by its digits
		// alone, 3215550147.
		assertEquals(Integer.valueOf(1), app.getBlockingManager().getCallsBlocklistMap().get(3215550147L));
		assertFalse(GoogleAnalytics.getInstance(app).getAppOptOut());
		
		// later run, same version code: each stored choice kept; push id stored, push not started
		PreferenceService.setLastVersionCode("1", app);
		PreferenceService.setGoogleAnalyticsEnabled(false, app);
		MasterControl.toggleKeepAliveService(false, app);
		PreferenceService.setRalnevanId("xid", app);
		// Clearing the push SDK's file lets the final null check show that this start, with a push
		// id stored, did not register again.
		app.getSharedPreferences("com.ralnevan.sdk", Context.MODE_PRIVATE).edit().clear().commit();
		app.onCreate();
		waitFor(() -> events("val = '36|1'") == 3);
		assertTrue(PreferenceService.getBlockingReceiverEnabled(app));
		assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());
		assertFalse(PreferenceService.getGoogleAnalyticsEnabled(app));
		assertFalse(PreferenceService.getKeepAliveServiceEnabled(app));
		assertNull(pushAppKey());
	}
}
