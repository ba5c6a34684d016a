/*
 * Every accessor goes through getPreferences, so all of them share one private file and each sees
 * the others' writes. The typed private helpers fix the defaults: false for booleans and 0 for
 * ints. The string getters pass their own default, which callers receive until the key is written.
 * Each setter uses its own editor and commit, which writes synchronously, so a getter called right
 * after a setter returns the new value. The one exception is the analytics bitmap, which writes
 * its length and all its entries through a single editor.
 */
package com.eldevex.core.service.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldevex.core.R;

/**
 * Static accessors over the one SharedPreferences file named Preferences.PREFERENCES, with the
 * keys of Preferences. Values the callers read as Strings are stored as Strings (e.g. FIRST_RUN
 * "true"/"false"); booleans, ints and longs keep their own types.
 */
public class PreferenceService 
{
	/**
	 * Prefix of the keys set through setUXSharedPreference, so UX keys never meet the app's own.
	 */
	private static final String UX_PREFIX = Preferences.PREFERENCES + ".ux.";
	
	/**
	 * Looked up on every call instead of cached, so any Context passed in, including the
	 * application's, reaches the same file.
	 */
	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(Preferences.PREFERENCES, Context.MODE_PRIVATE);
	}
	
	private static String getString(String key, String defaultValue, Context context)
	{
		// The default is returned only when the key is absent; a key stored under another type
		// makes SharedPreferences throw ClassCastException.
		return getPreferences(context).getString(key, defaultValue);
	}
	
	private static void setString(String key, String value, Context context)
	{
		// Putting a null String removes the key, so for example setFirstRun(null) makes the next
		// isFirstRun return its default "true" again.
		getPreferences(context).edit().putString(key, value).commit();
	}
	
	private static boolean getBoolean(String key, Context context)
	{
		// An unset flag reads as false, so every feature switch below starts out disabled.
		return getPreferences(context).getBoolean(key, false);
	}
	
	private static void setBoolean(String key, boolean value, Context context)
	{
		getPreferences(context).edit().putBoolean(key, value).commit();
	}
	
	private static int getInt(String key, Context context)
	{
		return getPreferences(context).getInt(key, 0);
	}
	
	private static void setInt(String key, int value, Context context)
	{
		getPreferences(context).edit().putInt(key, value).commit();
	}
	
	/********************************************
	 * Strings
	 *******************************************/
	
	public static String isFirstRun(Context context)
	{
		// Returns the text, not a boolean; an install that never called setFirstRun reads "true".
		return getString(Preferences.FIRST_RUN, "true", context);
	}
	
	public static void setFirstRun(String firstRun, Context context)
	{
		setString(Preferences.FIRST_RUN, firstRun, context);
	}
	
	public static String isEulaAccepted(Context context)
	{
		return getString(Preferences.EULA_ACCEPTED, "false", context);
	}
	
	public static String getLastVersionCode(Context context)
	{
		// The version code is kept as a String with "0" when unset, so callers parse it before
		// comparing numerically.
		return getString(Preferences.LAST_VERSION_CODE, "0", context);
	}
	
	public static void setLastVersionCode(String lastVersionCode, Context context)
	{
		setString(Preferences.LAST_VERSION_CODE, lastVersionCode, context);
	}
	
	public static String getNextAutoSyncTime(Context context)
	{
		return getString(Preferences.NEXT_AUTO_SYNC_TIME, "0", context);
	}
	
	public static void setNextAutoSyncTime(String nextAutoSyncTime, Context context)
	{
		setString(Preferences.NEXT_AUTO_SYNC_TIME, nextAutoSyncTime, context);
	}
	
	public static void setLastAutoSyncTime(String lastAutoSyncTime, Context context)
	{
		// Written under AUTO_SYNC_TIME, a key distinct from NEXT_AUTO_SYNC_TIME, so recording the
		// last sync never overwrites the scheduled next one.
		setString(Preferences.AUTO_SYNC_TIME, lastAutoSyncTime, context);
	}
	
	public static String getMatchTrimLength(Context context)
	{
		// The trim length is stored as text, default "10", and must be parsed by the caller.
		return getString(Preferences.MATCH_TRIM_LENGTH, "10", context);
	}
	
	/**
	 * The web-services base URL; R.string.domain_url until one is stored.
	 */
	public static String getDomainUrl(Context context)
	{
		// The resource default is resolved on every call, even when a stored URL makes it
		// unnecessary.
		return getString(Preferences.STORED_DOMAIN_URL, context.getString(R.string.domain_url), context);
	}
	
	public static String getPaymentDomainUrl(Context context)
	{
		// This and the other null-defaulted getters return null until something stores the key, so
		// callers must check for it.
		return getString(Preferences.STORED_PAYMENT_DOMAIN_URL, null, context);
	}
	
	public static String getPaymentUri(Context context)
	{
		return getString(Preferences.STORED_PAYMENT_URI, null, context);
	}
	
	public static String getAlarmJson(Context context)
	{
		// Returns the stored JSON text unparsed; parsing and its errors are left to the caller.
		return getString(Preferences.UX_ALARMS_JSON, null, context);
	}
	
	public static void setAlarmJson(String alarmJson, Context context)
	{
		setString(Preferences.UX_ALARMS_JSON, alarmJson, context);
	}
	
	public static String getAllowManualGAExceptions(Context context)
	{
		return getString(Preferences.ALLOW_MANUAL_GA_EXCEPTIONS, null, context);
	}
	
	public static String getCallerIdToastTemplate(Context context)
	{
		return getString(Preferences.CALLER_ID_TOAST_TEMPLATE, null, context);
	}
	
	public static String getLastIncomingCall(Context context)
	{
		return getString(Preferences.LAST_INCOMING_CALL, null, context);
	}
	
	public static void setLastIncomingCall(String lastIncomingCall, Context context)
	{
		setString(Preferences.LAST_INCOMING_CALL, lastIncomingCall, context);
	}
	
	public static String getMenuString(Context context)
	{
		return getString(Preferences.MENUITEMS_STRING, null, context);
	}
	
	public static String getRalnevanId(Context context)
	{
		return getString(Preferences.RALNEVAN_ID, null, context);
	}
	
	public static void setRalnevanId(String ralnevanId, Context context)
	{
		setString(Preferences.RALNEVAN_ID, ralnevanId, context);
	}
	
	public static void setNotificationShowId(String notificationShowId, Context context)
	{
		setString(Preferences.NOTIFICATION_SHOW_ID, notificationShowId, context);
	}
	
	public static String getUXSharedPreference(String key, Context context)
	{
		// The key is namespaced with UX_PREFIX, e.g. "theme" becomes Preferences.PREFERENCES +
		// ".ux.theme"; a null key concatenates as "null", giving ".ux.null".
		return getString(UX_PREFIX + key, null, context);
	}
	
	/**
	 * Unlike every other setter, Context comes first here, followed by key and value.
	 */
	public static void setUXSharedPreference(Context context, String key, String value)
	{
		setString(UX_PREFIX + key, value, context);
	}
	
	/********************************************
	 * Booleans
	 *******************************************/
	
	public static boolean getBlockNotificationEnabled(Context context)
	{
		return getBoolean(Preferences.ENABLE_BLOCK_NOTIFICATION, context);
	}
	
	public static void setBlockNotificationEnabled(boolean enabled, Context context)
	{
		setBoolean(Preferences.ENABLE_BLOCK_NOTIFICATION, enabled, context);
	}
	
	public static boolean getBlockingReceiverEnabled(Context context)
	{
		return getBoolean(Preferences.ENABLE_BLOCKING, context);
	}
	
	public static void setBlockingReceiverEnabled(boolean enabled, Context context)
	{
		setBoolean(Preferences.ENABLE_BLOCKING, enabled, context);
	}
	
	public static boolean getGoogleAnalyticsEnabled(Context context)
	{
		return getBoolean(Preferences.ENABLE_GOOGLE_ANALYTICS, context);
	}
	
	public static void setGoogleAnalyticsEnabled(boolean enabled, Context context)
	{
		setBoolean(Preferences.ENABLE_GOOGLE_ANALYTICS, enabled, context);
	}
	
	public static boolean getKeepAliveServiceEnabled(Context context)
	{
		return getBoolean(Preferences.ENABLE_KEEP_ALIVE, context);
	}
	
	public static void setKeepAliveServiceEnabled(boolean enabled, Context context)
	{
		setBoolean(Preferences.ENABLE_KEEP_ALIVE, enabled, context);
	}
	
	public static boolean getHasSeenIncomingPhoneNumber(Context context)
	{
		return getBoolean(Preferences.SEEN_INCOMING_NUMBER, context);
	}
	
	public static void setHasSeenIncomingPhoneNumber(boolean seen, Context context)
	{
		setBoolean(Preferences.SEEN_INCOMING_NUMBER, seen, context);
	}
	
	public static boolean getLastCallOutgoing(Context context)
	{
		// LAST_CALL_TYPE holds a boolean where true means the last call was outgoing; unset reads
		// as incoming.
		return getBoolean(Preferences.LAST_CALL_TYPE, context);
	}
	
	public static void setLastCallOutgoing(boolean outgoing, Context context)
	{
		setBoolean(Preferences.LAST_CALL_TYPE, outgoing, context);
	}
	
	public static boolean getPhoneStateCallInProgress(Context context)
	{
		return getBoolean(Preferences.PHONESTATE_CALLINPROGRESS, context);
	}
	
	public static void setPhoneStateCallInProgress(boolean inProgress, Context context)
	{
		setBoolean(Preferences.PHONESTATE_CALLINPROGRESS, inProgress, context);
	}
	
	public static boolean getPhoneStateHangUp(Context context)
	{
		return getBoolean(Preferences.PHONESTATE_HANGUP, context);
	}
	
	public static void setPhoneStateHangUp(boolean hangUp, Context context)
	{
		setBoolean(Preferences.PHONESTATE_HANGUP, hangUp, context);
	}
	
	public static boolean getUseFullscreenCID(Context context)
	{
		return getBoolean(Preferences.USE_FULLSCREEN_CID, context);
	}
	
	public static boolean isCallSilenced(Context context)
	{
		return getBoolean(Preferences.CALL_SILENCED, context);
	}
	
	public static void setCallSilenced(boolean silenced, Context context)
	{
		setBoolean(Preferences.CALL_SILENCED, silenced, context);
	}
	
	public static boolean isDeviceCharging(Context context)
	{
		return getBoolean(Preferences.DEVICE_CHARGING, context);
	}
	
	public static void setDeviceCharging(boolean charging, Context context)
	{
		setBoolean(Preferences.DEVICE_CHARGING, charging, context);
	}
	
	public static void setIndexLoaded(boolean indexLoaded, Context context)
	{
		setBoolean(Preferences.INDEX_LOADED, indexLoaded, context);
	}
	
	/********************************************
	 * Numbers
	 *******************************************/
	
	public static int getCallerIdPosition(Context context)
	{
		// Ints default to 0 when unset, so position 0, ringer mode 0 and volume 0 cannot be told
		// apart from never stored.
		return getInt(Preferences.CALLER_ID_POSITION, context);
	}
	
	public static void setCallerIdPosition(int position, Context context)
	{
		setInt(Preferences.CALLER_ID_POSITION, position, context);
	}
	
	public static int getRingerMode(Context context)
	{
		return getInt(Preferences.RINGER_MODE, context);
	}
	
	public static void setRingerMode(int ringerMode, Context context)
	{
		setInt(Preferences.RINGER_MODE, ringerMode, context);
	}
	
	public static int getRingerVolume(Context context)
	{
		return getInt(Preferences.RINGER_VOLUME, context);
	}
	
	public static void setRingerVolume(int ringerVolume, Context context)
	{
		setInt(Preferences.RINGER_VOLUME, ringerVolume, context);
	}
	
	public static int getVibrateSetting(Context context)
	{
		return getInt(Preferences.VIBRATE_SETTING, context);
	}
	
	public static void setVibrateSetting(int vibrateSetting, Context context)
	{
		setInt(Preferences.VIBRATE_SETTING, vibrateSetting, context);
	}
	
	public static long getLastChargingTime(Context context)
	{
		// Longs default to 0, so a device that never recorded a charge reads as charged at the
		// epoch.
		return getPreferences(context).getLong(Preferences.LAST_CHARGING_TIME, 0);
	}
	
	public static void setLastChargingTime(long lastChargingTime, Context context)
	{
		getPreferences(context).edit().putLong(Preferences.LAST_CHARGING_TIME, lastChargingTime).commit();
	}
	
	/**
	 * The committed analytics bitmap, stored as PSANALYTICS_LENGTH and one PSANALYTICS_ENTRY<i>
	 * per int; empty when none was ever committed.
	 */
	public static int[] getPSAnalyticsBitmap(Context context)
	{
		SharedPreferences preferences = getPreferences(context);
		// The stored length decides how many entries are read, and each entry key is
		// PSANALYTICS_ENTRY followed by its index, e.g. length 3 reads entries "…0", "…1" and
		// "…2"; missing entries read as 0.
		int[] bitmap = new int[preferences.getInt(Preferences.PSANALYTICS_LENGTH, 0)];
		for (int i = 0; i < bitmap.length; i++)
		{
			bitmap[i] = preferences.getInt(Preferences.PSANALYTICS_ENTRY + i, 0);
		}
		return bitmap;
	}
	
	public static void setPSAnalyticsBitmap(int[] bitmap, Context context)
	{
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// Only the length is trusted: storing 5 ints and then 2 leaves entries 2 to 4 in the file,
		// but the getter never reads past the new length.
		editor.putInt(Preferences.PSANALYTICS_LENGTH, bitmap.length);
		for (int i = 0; i < bitmap.length; i++)
		{
			editor.putInt(Preferences.PSANALYTICS_ENTRY + i, bitmap[i]);
		}
		// A single commit writes the length and all entries together, so a reader never sees a new
		// length with old entries.
		editor.commit();
	}
}
