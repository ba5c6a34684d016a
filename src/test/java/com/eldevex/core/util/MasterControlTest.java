/*
 * Checks MasterControl's toggles and its PSAnalyticsSettings flags against the Robolectric
 * application. The first test shows each toggle storing its choice in shared preferences and then
 * acting on it: it switches the three blocking receivers in the package manager, stops
 * KeepAliveService and sets the analytics opt-out. The second test drives the static
 * PSAnalyticsSettings.bitmap, where flag n is bit n % 32 of word n / 32. It then commits the
 * bitmap and reads it back through MasterControl.initialize. Because bitmap is static, that test
 * first resets it so that no earlier state leaks into its assertions.
 */
package com.eldevex.core.util;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.eldevex.core.blocking.CallBlockingReceiver;
import com.eldevex.core.blocking.MMSBlocker;
import com.eldevex.core.blocking.SMSBlocker;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.service.preference.Preferences;
import com.eldevex.core.service.services.KeepAliveService;
import com.eldevex.core.util.MasterControl.PSAnalyticsSettings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class MasterControlTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void togglesStoreTheChoiceAndSwitchTheBlockingReceivers()
	{
		// Turning blocking off must do two things: store false as the preference and set
		// CallBlockingReceiver, SMSBlocker and MMSBlocker to COMPONENT_ENABLED_STATE_DISABLED.
		MasterControl.toggleBlockingReceivers(false, app);
		assertFalse(PreferenceService.getBlockingReceiverEnabled(app));
		assertReceivers(COMPONENT_ENABLED_STATE_DISABLED);
		// an unchanged choice leaves the components alone
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, SMSBlocker.class), COMPONENT_ENABLED_STATE_ENABLED, 0);
		MasterControl.toggleBlockingReceivers(false, app);
		assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SMSBlocker.class)));
		// The stored choice changes from false to true here, so all three receivers must switch
		// back on, including SMSBlocker, which was re-enabled by hand above.
		MasterControl.toggleBlockingReceivers(true, app);
		assertTrue(PreferenceService.getBlockingReceiverEnabled(app));
		assertReceivers(COMPONENT_ENABLED_STATE_ENABLED);

		MasterControl.toggleKeepAliveService(false, app);
		MasterControl.toggleGoogleAnalytics(false, app);
		MasterControl.toggleBlockNotification(false, app);
		SharedPreferences prefs = app.getSharedPreferences(Preferences.PREFERENCES, Context.MODE_PRIVATE);
		// Each read passes true as its default. A key that was never written would therefore fail
		// the assertion, so a pass means the toggle really stored false.
		assertFalse(prefs.getBoolean(Preferences.ENABLE_KEEP_ALIVE, true));
		assertFalse(prefs.getBoolean(Preferences.ENABLE_GOOGLE_ANALYTICS, true));
		assertFalse(PreferenceService.getBlockNotificationEnabled(app));
		// Robolectric records stopService calls, so the keep-alive toggle must have stopped
		// KeepAliveService by its component class name.
		assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The analytics toggle shows up as the app-wide opt-out on the GoogleAnalytics singleton.
		assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());
	}

	@Test
	public void analyticsBitRules()
	{
		// Resets the static bitmap to all clear, so that the bit counts below start from zero.
		PSAnalyticsSettings.updateBitmap(0);
		// 37 = 32 + 5, so the flag lands in word 1 as bit 5, which is 0x20. isEnabled(37) is still
		// false because bit 0 is off; it turns true only after enable(0), so bit 0 acts as a
		// master switch.
		PSAnalyticsSettings.enable(37);
		assertEquals(0x20, PSAnalyticsSettings.bitmap[1]);
		assertFalse(PSAnalyticsSettings.isEnabled(37));
		PSAnalyticsSettings.enable(0);
		assertTrue(PSAnalyticsSettings.isEnabled(37));
		assertFalse(PSAnalyticsSettings.isEnabled(38));
		// Flag 16 * 32 = 512 is bit 0 of word 16, which was never set, so it must read as not
		// enabled.
		assertFalse(PSAnalyticsSettings.isEnabled(16 * 32));
		PSAnalyticsSettings.disable(37);
		assertEquals(0, PSAnalyticsSettings.bitmap[1]);

		// enableOnly replaces every flag except bit 0, which keeps its current state. Bit 0 is on
		// here, so word 0 becomes 0x01 | 0x20 = 0x21 for flag 5, and flag 40 = 32 + 8 gives word 1
		// the value 0x100.
		PSAnalyticsSettings.enableOnly(new int[] {5, 40});
		assertArrayEquals(new int[] {0x21, 0x100}, Arrays.copyOf(PSAnalyticsSettings.bitmap, 2));
		PSAnalyticsSettings.disable(0);
		// With bit 0 off beforehand, enableOnly({5}) leaves word 0 as 0x20. This shows that
		// enableOnly neither sets nor clears the master bit.
		PSAnalyticsSettings.enableOnly(new int[] {5});
		assertEquals(0x20, PSAnalyticsSettings.bitmap[0]);

		// A 20-word array reaches past word 16, so flag 19 * 32 = 608 must be honoured once the
		// master bit is on.
		int[] wide = new int[20];
		wide[19] = 1;
		PSAnalyticsSettings.updateBitmap(wide);
		PSAnalyticsSettings.enable(0);
		assertTrue(PSAnalyticsSettings.isEnabled(19 * 32));
		// Committing and then initializing must restore both words 0 and 19. The AND equals 1 only
		// if bit 0 of each word survived the round trip.
		PSAnalyticsSettings.commit(app);
		MasterControl.initialize(app);
		assertEquals(1, PSAnalyticsSettings.bitmap[0] & PSAnalyticsSettings.bitmap[19]);
	}

	/**
	 * Asserts the same enabled state for all three blocking receivers, looked up by ComponentName
	 * in the package manager.
	 */
	private void assertReceivers(int state)
	{
		for (Class<?> receiver : new Class<?>[] {CallBlockingReceiver.class, SMSBlocker.class, MMSBlocker.class})
		{
			assertEquals(state, app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver)));
		}
	}
}
