/*
 * Starts KeepAliveService the way the host does, from the start intent the application queued at
 * launch. It then sends battery broadcasts and checks that PreferenceService tracks both the
 * charging flag and the last charging time. battery sends the sticky battery state before any
 * power broadcast, then idles the main looper so every receiver has run before the next assertion.
 */
package com.eldevex.core.service.services;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.service.preference.PreferenceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class KeepAliveServiceTest
{
	private final EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
	
	@Test
	public void keepsTheChargingStateCurrent()
	{
		// the application's start asks for the service; the host runs it
		Intent start = shadowOf(app).getNextStartedService();
		
		// Taken before the service starts, so the stored charging time can be no earlier than
		// this.
		long before = System.currentTimeMillis();
		battery(BatteryManager.BATTERY_STATUS_CHARGING, null);
		// The charging sticky broadcast is sent before the service is created, so the service must
		// read the current state when it starts.
		Robolectric.buildService(KeepAliveService.class, start).create().startCommand(0, 1);
		assertTrue(PreferenceService.isDeviceCharging(app));
		long chargingSince = PreferenceService.getLastChargingTime(app);
		assertTrue(chargingSince >= before);
		
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, Intent.ACTION_POWER_DISCONNECTED);
		assertFalse(PreferenceService.isDeviceCharging(app));
		// Switching to discharging leaves the time of the earlier charging state unchanged.
		assertEquals(chargingSince, PreferenceService.getLastChargingTime(app));
		
		// A full battery with power connected also counts as charging.
		battery(BatteryManager.BATTERY_STATUS_FULL, Intent.ACTION_POWER_CONNECTED);
		assertTrue(PreferenceService.isDeviceCharging(app));
	}
	
	/**
	 * As the host does: the sticky battery state first, then the power broadcast, if any.
	 */
	private void battery(int status, String powerAction)
	{
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
		if (powerAction != null)
		{
			app.sendBroadcast(new Intent(powerAction));
		}
		// Broadcasts are handled on the main looper, so it is idled to deliver them before this
		// method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
