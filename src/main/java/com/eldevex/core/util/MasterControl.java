package com.eldevex.core.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.R;
import com.eldevex.core.blocking.CallBlockingReceiver;
import com.eldevex.core.blocking.MMSBlocker;
import com.eldevex.core.blocking.SMSBlocker;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.service.services.KeepAliveService;

/**
 * Applies on/off switches to receivers, services and analytics, and stores each choice in
 * PreferenceService.
 */
public class MasterControl {
	/**
	 * Resets everything from resource defaults and persists the analytics bitmap. initialize
	 * re-applies stored values without committing the bitmap.
	 */
	public static void initializeDefaults(Context aContext) {
		Resources res = aContext.getResources();
		
		toggleBlockingReceivers(res.getBoolean(R.bool.enableBlocking), aContext);
		toggleGoogleAnalytics(res.getBoolean(R.bool.enableGoogleAnalytics), aContext);
		toggleKeepAliveService(res.getBoolean(R.bool.enableKeepAliveService), aContext);
		toggleBlockNotification(res.getBoolean(R.bool.enableBlockNotification), aContext);
		
		int[] psAnalyticsBitmap = res.getIntArray(R.array.psAnalyticsBitmap);
		PSAnalyticsSettings.updateBitmap(psAnalyticsBitmap);
		PSAnalyticsSettings.commit(aContext);
	}

	/**
	 * Brings the services/receivers in line with the settings stored in the PreferenceService.
	 * 
	 * @param aContext
	 */
	public static void initialize(Context aContext) {
		toggleBlockingReceivers(PreferenceService.getBlockingReceiverEnabled(aContext), aContext);
		toggleGoogleAnalytics(PreferenceService.getGoogleAnalyticsEnabled(aContext), aContext);
		toggleKeepAliveService(PreferenceService.getKeepAliveServiceEnabled(aContext), aContext);
		toggleBlockNotification(PreferenceService.getBlockNotificationEnabled(aContext), aContext);
		PSAnalyticsSettings.updateBitmap(PreferenceService.getPSAnalyticsBitmap(aContext));
	}

	/**
	 * This method toggles blocking components/receivers enabled/disabled
	 */
	public static void toggleBlockingReceivers(boolean enable, Context aContext) {
		LogUtil.i("MasterControl#toggleBlockingReceivers", (enable ? "Enabling " : "Disabling ") + "blocking receivers.", aContext);

		// Computed before the new value is stored. The package manager is called only when the
		// stored flag changes. If the flag already equals enable, component states are left as
		// they are.
		boolean resetPreference = enable != PreferenceService.getBlockingReceiverEnabled(aContext);
		
		PreferenceService.setBlockingReceiverEnabled(enable, aContext);
		
		if(resetPreference){
			PackageManager packageManager = aContext.getPackageManager();
			
			ComponentName blockedCall = new ComponentName(aContext, CallBlockingReceiver.class);
			ComponentName blockedSMS = new ComponentName(aContext, SMSBlocker.class);
			ComponentName blockedMMS = new ComponentName(aContext, MMSBlocker.class);
			
			int componentState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			// DONT_KILL_APP keeps the running process alive while its own components change state.
			int flags = PackageManager.DONT_KILL_APP;
			
			packageManager.setComponentEnabledSetting(blockedCall, componentState, flags);
			packageManager.setComponentEnabledSetting(blockedSMS, componentState, flags);
			packageManager.setComponentEnabledSetting(blockedMMS, componentState, flags);
		}
		
		
	}

	public static void toggleGoogleAnalytics(boolean enable, Context aContext) {
		LogUtil.i("MasterControl#toggleGoogleAnalytics", (enable ? "Enabling " : "Disabling ") + "Google analytics.", aContext);

		PreferenceService.setGoogleAnalyticsEnabled(enable, aContext);
		// Opt-out is the inverse of the enable flag.
		GoogleAnalytics.getInstance(aContext).setAppOptOut(!enable);
	}

	public static void toggleKeepAliveService(boolean enable, Context aContext) {
		LogUtil.i("MasterControl#toggleKeepAliveService", (enable ? "Enabling " : "Disabling ") + "Keep Alive service.", aContext);
		
		PreferenceService.setKeepAliveServiceEnabled(enable, aContext);

		if (enable) {
			aContext.startService(new Intent(aContext, KeepAliveService.class));
		} else {
			aContext.stopService(new Intent(aContext, KeepAliveService.class));
		}
	}

	public static void toggleBlockNotification(boolean enable, Context aContext){
		LogUtil.i("MasterControl#toggleBlockNotification", (enable ? "Enabling " : "Disabling ") + "block notifications.", aContext);

		PreferenceService.setBlockNotificationEnabled(enable, aContext);
	
		if (!enable) {
			NotificationUtil.hideBlockNotification(aContext);
		}
	}
		
	/**
	 * This class is used to sum and parse a bitmap to determine which analytics events
	 * are sent to Google.
	 */
	public static class PSAnalyticsSettings {
		/**
		 * 16 ints hold 512 event bits. Bit 0 of element 0 is the master switch checked by
		 * isEnabled.
		 */
		public static int[] bitmap = new int[16];

		public static void updateBitmap(int... bitmap) {
			// If on initialize, might be tempting to just use the resource file bitmap. However, if there are number Google Analytics events increase, this
			// user bitmap may need to be update. 
			
			if (bitmap.length > 16) {
				PSAnalyticsSettings.bitmap = new int[bitmap.length];
			} else {
				PSAnalyticsSettings.bitmap = new int[16];
			}

			for (int i = 0; i < bitmap.length; i++) {
				PSAnalyticsSettings.bitmap[i] = bitmap[i];
			}
		}
		
		public static void enableOnly(int[] aWhichProperty) {
			// Store the users enabled/disabled preference
			boolean userEnabled = isEnabled(0);
			
			// Clear the bitmap
			bitmap = new int[bitmap.length];
			
			// Enable the whitelist
			for(int whichProperty : aWhichProperty) {
				enable(whichProperty);
			}
			
			// Return the user's enable/disable state
			if(userEnabled) {
				enable(0);
			}
		}

		public static void enableAllEvents() {
			// -1 has all 32 bits set, so every event, the master bit included, is turned on.
			int enable = -1;
			for (int i = 0; i < bitmap.length; i++) {
				bitmap[i] = enable;
			}
		}

		public static void enableAll(int[] aWhichProperty) {
			for(int whichProperty : aWhichProperty) {
				enable(whichProperty);
			}
		}

		public static void disableAll(int[] aWhichProperty) {
			for(int whichProperty : aWhichProperty) {
				disable(whichProperty);
			}
		}

		/**
		 * This method allows the caller to enable a particular analytic event.
		 * 
		 * @param aWhichProperty, The event to enable
		 */
		public static void enable(final int aWhichProperty) {
			//Toggle the correct bit to 1.
			int row = aWhichProperty / 32;
			// Example: property 37 gives row 37 / 32 = 1, column 37 % 32 = 5, mask 0x20. A
			// property at or beyond bitmap.length * 32 throws ArrayIndexOutOfBoundsException.
			int column = aWhichProperty % 32;
			int mask = 1 << column;

			bitmap[row] = bitmap[row] | mask;
		}

		/**
		 * This method allows the caller to disable a particular analytic event.
		 * 
		 * @param aWhichProperty, The event to disable
		 */
		public static void disable(final int aWhichProperty) {
			// Toggle the correct bit to 0.
			int row = aWhichProperty / 32;
			int column = aWhichProperty % 32;
			// Same row and column as enable. For property 37 the mask is ~0x20, which clears only
			// that bit.
			int mask = ~(1 << column);

			bitmap[row] = bitmap[row] & mask;
		}

		/**
		 * This method checks to see if the caller enabled/disabled an event.
		 * 
		 * @param aWhichProperty, The event status to query.
		 * @return True if the event is enabled, false otherwise.
		 */
		public static boolean isEnabled(final int aWhichProperty) {
			// If the 0th bit is set to 1, then analytics is enabled right now
			boolean enabled = (bitmap[0] & 1) == 1;

			// If we aren't disabled right now, check to see if the analytics event is currently enabled.
			if (enabled && (aWhichProperty / 32) < bitmap.length) {
				// An out-of-range property returns false rather than throwing. With bit 0 clear,
				// every property, 0 included, reports disabled.
				int row = aWhichProperty / 32;
				int column = aWhichProperty % 32;
				return (bitmap[row] & (1 << column)) != 0;
			}
			return false;
		}

		public static void dumpSettings() {
			for(int i = 0; i < bitmap.length; i++)
				for(int bit = 0; bit < 32; bit++) {
					int event = (i * 32) + bit;
					// While the master bit is clear, every event logs as disabled, whatever the
					// other bits hold.
					Log.i("MasterControl.PSAnalyticsSettings#dumpSettings", event + " " + (isEnabled(event) ? "is enabled." : "is disabled."));
				}
		}

		public static void commit(Context aContext) {
			// Only this persists the bitmap. updateBitmap and the enable methods change memory
			// alone.
			PreferenceService.setPSAnalyticsBitmap(bitmap, aContext); 
		}
	}
}
