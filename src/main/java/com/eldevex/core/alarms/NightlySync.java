/*
 * Wakes the device with a one-shot alarm and, when the device is charging and more than an hour
 * has passed since the stored last charging time, sends a "nightlyResync" event to the JavaScript
 * interface and schedules the next check 24 hours later. In every other case, including a missing
 * interface or an exception, it schedules a retry 3 hours later. scheduleNextSync replaces the
 * single alarm identified by the fixed request code and stores the chosen time in
 * PreferenceService, so each receive keeps the chain going.
 */
package com.eldevex.core.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.service.preference.PreferenceService;

import org.json.JSONException;
import org.json.JSONObject;

public class NightlySync extends BroadcastReceiver {
	
	/**
	 * Every call uses this same code, so getBroadcast returns a matching PendingIntent and cancel
	 * removes the previous alarm instead of adding a second one.
	 */
	private static int ARBITRARY_REQUEST_CODE = 348279;
	private static final long HOUR = 3600000;
	public static long PARTIAL_INTERVAL = HOUR * 3;
	public static long FULL_INTERVAL = HOUR * 24;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			long lastChargingTime = PreferenceService.getLastChargingTime(context);
			// True only if now is more than 3,600,000 ms after lastChargingTime: last 1,000,000
			// and now 4,000,000 gives 4,000,000 > 4,600,000, false, so the 3-hour retry is
			// scheduled.
			boolean chargeReqMeet = (( System.currentTimeMillis()) > (lastChargingTime + HOUR) );
			
			if ( PreferenceService.isDeviceCharging(context) &&  chargeReqMeet ) {
				
				JavaScriptInterface clientInterface = ((EldeVexApplication) context.getApplicationContext()).getJavaScriptInterface(); 
	
				// Without a JavaScript bridge no event can be delivered, so the shorter interval
				// is used to try again sooner.
				if ( clientInterface != null) {
					syncWithJavaScript(context, clientInterface);
					scheduleNextSync(context, System.currentTimeMillis() + FULL_INTERVAL);
				} else {
					scheduleNextSync(context, System.currentTimeMillis() + PARTIAL_INTERVAL);
				}
			} else {
					scheduleNextSync(context, System.currentTimeMillis() + PARTIAL_INTERVAL);
			}
		} catch(Exception e) {
			LogUtil.e("NightlySync#onReceive", "Error receiving nighlty sync and resetting: setting partial interval retry", context);
			scheduleNextSync(context, System.currentTimeMillis() + PARTIAL_INTERVAL);
		}
	}
	
	public static void syncWithJavaScript(Context context, JavaScriptInterface javaScriptInterface) throws JSONException {
		JSONObject eventJSONObject = new JSONObject();
    	
    	eventJSONObject.put("eventType", "nightlyResync");
    	eventJSONObject.put("eventData", "");
		
		javaScriptInterface.callBackScheduledEventArrived(eventJSONObject);
		// Stored as a decimal string, and only after the callback returns; if the callback throws,
		// onReceive falls into its 3-hour retry.
		PreferenceService.setLastAutoSyncTime(Long.toString(System.currentTimeMillis()), context);
	}
	
	/**
	 * nextSyncTime is an absolute wall-clock time in ms, not a delay. The alarm is one-shot,
	 * so each receive must schedule the next one.
	 */
	public static void scheduleNextSync(Context context, long nextSyncTime) {
		Intent intent = new Intent(context, NightlySync.class);
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, ARBITRARY_REQUEST_CODE, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// Clearing first leaves exactly one pending alarm; RTC_WAKEUP uses wall-clock time and
		// wakes the device.
		alarmManager.cancel(pendingAlarmIntent);
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextSyncTime, pendingAlarmIntent);
		PreferenceService.setNextAutoSyncTime(Long.toString(nextSyncTime), context);
	}
}
