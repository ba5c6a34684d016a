/*
 * Keeps repeating alarms per transaction id, and on each firing posts a "customEvent" carrying
 * that id to the JavaScript interface. startPerpetual registers the alarm, using a request code
 * derived from the id so that cleanUpAlarm can later rebuild the same PendingIntent and cancel it.
 * resetAlarms re-registers every entry in the alarm JSON array held by PreferenceService, where
 * each entry has tranId, a UTC startDate string and frequency. cleanUpAlarm cancels one alarm and
 * rewrites that array without its entries. The same id must always produce the same request code
 * for cancel to find the alarm.
 */
package com.eldevex.core.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.util.DateUtil;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UXPerpetualAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String tranId = intent.getStringExtra("tranId");
			 
			// Errors are only logged; the repeating alarm stays registered and fires again at its
			// next interval.
			syncWithJavaScript(tranId, context);
		} catch (Exception e) {
			LogUtil.e("UXPerpetualAlarm#onReceive", "Error receiving schduled alarm", context);
			e.printStackTrace();
		}
	}
	
	public static void startPerpetual(String tranId, long frequency, long startTime, Context context) throws JSONException {
		Intent intent = new Intent(context, UXPerpetualAlarm.class);
		intent.putExtra("tranId", tranId);
		intent.putExtra("frequency", frequency);
		intent.putExtra("startDate", startTime);
		
		// The request code is tranId run through Text.stripNonNumericCharacters and then
		// Integer.parseInt, so parsing fails unless the result is an int. The same tranId always
		// gives the same code.
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, Integer.parseInt(Text.stripNonNumericCharacters(tranId)), intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.cancel(pendingAlarmIntent);
		// Fires first at startTime and then every frequency ms; for example, a frequency of
		// 3,600,000 fires hourly.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, frequency, pendingAlarmIntent);
	}
	
	public static void resetAlarms(Context context) throws JSONException, ParseException {
		String storedAlarmString = PreferenceService.getAlarmJson(context);
		
		if ( !Text.isNull(storedAlarmString)) {
			JSONArray alarmJsonArray = new JSONArray(storedAlarmString);
			
			for (int k = 0; k < alarmJsonArray.length(); k++) {
				JSONObject currentAlarmObject = alarmJsonArray.getJSONObject(k);
				
				String tranId = currentAlarmObject.getString("tranId");
				String startDateString = currentAlarmObject.getString("startDate");
				long frequency = currentAlarmObject.getLong("frequency");
				// Converts the stored UTC text to the millisecond time that setRepeating expects.
				// A parse or JSON error stops the loop, so later entries are not re-registered.
				long startDate = DateUtil.getLocalizedTimeFromUTCString(startDateString);
				
				startPerpetual(tranId, frequency, startDate, context);
			}
		}
	}
	
	public static void cleanUpAlarm(String tranId, Context context) throws JSONException {
		String storedAlarmString = PreferenceService.getAlarmJson(context);
		Intent intent = new Intent(context, UXPerpetualAlarm.class);
		// The extras are left out because PendingIntent matching ignores them; the class and
		// request code alone match the alarm made by startPerpetual.
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, Integer.parseInt(Text.stripNonNumericCharacters(tranId)), intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.cancel(pendingAlarmIntent);
		
		if ( !Text.isNull(storedAlarmString)) {  
			JSONArray alarmJsonArray = new JSONArray(storedAlarmString);
			JSONArray newAlarmArray = new JSONArray();
			
			for (int k = 0; k < alarmJsonArray.length(); k++) {
				JSONObject currentAlarmObject = alarmJsonArray.getJSONObject(k);
				String currentTranId =  currentAlarmObject.getString("tranId");
				
				// Every entry with this id is dropped, duplicates included, and all others keep
				// their order.
				if ( !Text.equals(tranId, currentTranId) ) {
					newAlarmArray.put(currentAlarmObject);	
				}
			}
			
			// The array is written back even when nothing was removed.
			PreferenceService.setAlarmJson(newAlarmArray.toString(), context);
		}
	}
	
	public static void syncWithJavaScript(String eventId, Context context) throws JSONException {
		JSONObject eventJSONObject = new JSONObject();
    	
    	eventJSONObject.put("eventType", "customEvent");
    	eventJSONObject.put("eventId", eventId);
    	eventJSONObject.put("eventData", "");
		
		((EldeVexApplication) context.getApplicationContext()).getJavaScriptInterface().callBackScheduledEventArrived(eventJSONObject);
	}
}
