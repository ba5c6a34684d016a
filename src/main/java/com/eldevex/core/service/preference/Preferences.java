/*
 * Holds only string constants that name preference entries. Every key except FIRST_RUN is built by
 * appending a dot and a suffix to PREFERENCES, so they all share one prefix taken from this
 * class's own name. Callers use the constants, but the string value, not the constant name, is
 * what identifies an entry.
 */
package com.eldevex.core.service.preference;

/**
 * Central repository for named preference keys.
 */
public class Preferences {

	/**
	 * The only key without the shared prefix. It is also the only compile-time constant here, so
	 * javac copies its literal into every class that reads it.
	 */
	public static final String FIRST_RUN = "FIRST_RUN";
		
	/**
	 * Evaluates to the fully qualified class name plus "-html5", i.e.
	 * "com.eldevex.core.service.preference.Preferences-html5", so moving or renaming the class
	 * changes every key built from it. Because getName() is a method call, this is not a
	 * compile-time constant; it is set during class initialization.
	 */
	public static final String PREFERENCES = Preferences.class.getName() + "-html5";

	/**
	 * Derived keys are assigned in declaration order during class initialization, so PREFERENCES
	 * must stay above every field that uses it. For example, this key becomes
	 * "com.eldevex.core.service.preference.Preferences-html5.enableDisable".
	 */
	public static final String ENABLED_DISABLED = PREFERENCES + ".enableDisable";
	
	public static final String TEMP_TRANSACTION_ID = PREFERENCES + ".tempTransactionId";
	
	public static final String LAST_CALL_END_TIME = PREFERENCES + ".lastCallEndTime";

	public static final String SMART_BLOCK = PREFERENCES + ".smartBlock";

	public static final String DND = PREFERENCES + ".dnd";

	public static final String LOG_NOTIFICATIONS = PREFERENCES + ".logNotifications";

	public static final String SMS_BLOCKING = PREFERENCES + ".smsBlocking";

	public static final String GROUP_BLOCKING = PREFERENCES + ".groupBlocking";

	public static final String BLOCK_UNKNOWN_CALLS = PREFERENCES + ".unknownCalls";

	public static final String BLOCK_RESTRICTED_CALLS = PREFERENCES + ".restrictedCalls";

	public static final String EULA_ACCEPTED = PREFERENCES + ".eula";

	public static final String NEXT_AUTO_SYNC_TIME = PREFERENCES + ".nextAutoSyncTime";

	public static final String AUTO_SYNC_TIME = PREFERENCES + ".autoSyncTime";

	public static final String FLURRY_HASHBROWNS = PREFERENCES + ".flurryHashbrowns";

	public static final String STORED_PHONE_NUMBER = PREFERENCES + ".storedPhoneNumber";
	
	public static final String STORED_EMAIL_ADDRESS = PREFERENCES + ".storedEmailAddress";

	public static final String CALLER_ID_TOAST_TEMPLATE = PREFERENCES + ".callerIdToastTemplate";

	/**
	 * Several suffixes, here and below, do not echo their constant names (".webURL",
	 * ".paymentUui"). Keys are matched by string, so two constants with the same suffix would
	 * address the same entry.
	 */
	public static final String STORED_DOMAIN_URL = PREFERENCES + ".webURL";

	public static final String STORED_PAYMENT_DOMAIN_URL = PREFERENCES + ".paymentWebURL";

	public static final String STORED_PAYMENT_URI = PREFERENCES + ".paymentUui";

	public static final String PHONESTATE_HANGUP = PREFERENCES + ".phonestateHangUp";
	
	public static final String PHONESTATE_CALLINPROGRESS = PREFERENCES + ".phonestateCallInProgress";

	public static final String MENUITEMS_STRING = PREFERENCES + ".menuItemsString";
	
	public static final String RINGER_MODE = PREFERENCES + ".ringerMode";
	
	public static final String RINGER_VOLUME = PREFERENCES + ".ringerVolume";
	
	public static final String VIBRATE_SETTING = PREFERENCES + ".vibrateSetting";
	
	public static final String CALL_SILENCED = PREFERENCES + ".callSilenced";
	
	public static final String DEVICE_CHARGING = PREFERENCES + ".deviceCharging";
	
	public static final String LAST_CHARGING_TIME = PREFERENCES + ".lastChargingTime";
	
	public static final String UX_ALARMS_JSON = PREFERENCES + ".uxAlarmsJson";

	public static final String RALNEVAN_ID = PREFERENCES + ".ralnevanId";
	
	public static final String MATCH_TRIM_LENGTH = PREFERENCES + ".matchTrimLength";
	
	public static final String NOTIFICATION_SHOW_ID = PREFERENCES + ".notificationShowId";

	public static final String ALLOW_MANUAL_GA_EXCEPTIONS = PREFERENCES + ".allowManualGAExceptions";

	public static final String LAST_VERSION_CODE = PREFERENCES + ".lastVersionCode";

	public static final String LAST_INCOMING_CALL = PREFERENCES + ".lastIncomingCall";

	/**
	 * The suffix ".lastCallWasOutgoing" differs from the constant name, and only the suffix forms
	 * the key. Editing it to match the name would leave entries saved under the old string unread.
	 */
	public static final String LAST_CALL_TYPE = PREFERENCES + ".lastCallWasOutgoing";

	public static final String CALLER_ID_POSITION = PREFERENCES + ".callerIdPosition";

	public static final String CACHED_CALL_HISTORY = PREFERENCES + ".cachedCallHistory";

	public static final String INSTALL_REFERRAL_PARAMS = PREFERENCES + ".intallReferralParams";

	public static final String ROUTE = PREFERENCES + ".route";
	
	/**
	 * This is another case where the suffix ".callerIdFile" is unrelated to the constant name; the
	 * key string is what counts.
	 */
	public static final String USE_FULLSCREEN_CID = PREFERENCES + ".callerIdFile";
	
	public static final String INDEX_LOADED = PREFERENCES + ".indexLoaded";

	public static final String SEEN_INCOMING_NUMBER = PREFERENCES + ".seenIncomingNumber";

	public static final String ENABLE_BILLING = PREFERENCES + ".enableBilling";

	public static final String ENABLE_BLOCKING = PREFERENCES + ".enableBlocking";

	public static final String ENABLE_BLOCK_NOTIFICATION = PREFERENCES + ".enableBlockNotification";

	public static final String ENABLE_KEEP_ALIVE = PREFERENCES + ".enableKeepAlive";

	public static final String ENABLE_GOOGLE_ANALYTICS = PREFERENCES + ".enableGoogleAnalytics";

	public static final String ENABLE_PSANALYTICS = PREFERENCES + ".enablePSAnalytics";

	public static final String ENABLE_SYNC = PREFERENCES + ".enableSync";

	public static final String ENABLE_RALNEVAN = PREFERENCES + ".enableRalnevan";

	public static final String PSANALYTICS_ENTRY = PREFERENCES + ".psAnalyticsEntry";

	public static final String PSANALYTICS_LENGTH = PREFERENCES + ".psAnalyticsLength";
}
