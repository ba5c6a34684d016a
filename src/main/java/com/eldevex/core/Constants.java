/*
 * Shared string names for broadcast intent actions and intent extra keys, grouped by feature. A
 * sender and its receiver must reference the same constant for an intent or extra to match, so
 * changing a value breaks any side still using the old string.
 */
package com.eldevex.core;

/**
 * Container class for constant values used throughout the app.
 */
public class Constants {
	
	public static final String MENU_ITEMS_INTENT 				= "menuItemsIntent";
	
	public static final String FINISH_MAIN_INTNET 				= "finishMainActivity";
	
	public static final String DISMISS_DIALOGS_INTENT 			= "dismissDialogsIntent";
	
	/**
	 * The extra key below is grouped with this action.
	 */
	public static final String FETCH_UI_INTNET 					= "fetchUI";
	public static final String FETCH_UI_EXTRA 					= "fetchUIUpdateExtra";
	/**
	 * Unlike most values here, these two actions carry a full package-style prefix, so a receiver
	 * must match the whole string.
	 */
	public static final String NOTIFICATION_PRESSED_INTENT		= "com.eldevex.android.notificationPressedIntent";	
	public static final String NOTIFICATION_DELETED_INTENT		= "com.eldevex.android.notificationDeletedIntent";
	/**
	 * Extra keys grouped with the notification actions above.
	 */
	public static final String NOTIFICATION_TRAN_ID 			= "notificationTranID";
	public static final String NOTIFICATION_BLOCK 				= "notificationBlock";
	
	/**
	 * Tracking actions; each one differs only in its action string, and the payload keys are
	 * listed further down.
	 */
	public static final String TRACK_PAGE_VIEW_INTENT 			= "trackPageIntent";
	public static final String SET_CUSTOM_VAR_INTENT 			= "setCustomVarIntent";
	public static final String TRACK_EVENT_INTENT 				= "trackEventIntent";
	public static final String TRACK_DIMENSION_INTENT 			= "trackDimensionIntent";
	public static final String TRACK_TIMING_INTENT 				= "trackTimingIntent";
	/**
	 * The constant's name and its string value differ, and receivers filter on the value, so code
	 * should always reference the constant rather than retype the string.
	 */
	public static final String TRACK_PURCHASE_INTENT 			= "setGAPurchaseIntent";
	public static final String SET_REFERRER_INTENT 				= "setReferrerIntent";
	
	/**
	 * Flurry actions are kept separate from the tracking actions above and have their own extra
	 * keys further down.
	 */
	public static final String FLURRY_PAGE_VIEW_INTENT 			= "flurryPageviewIntent";
	public static final String FLURRY_EVENT_INTENT 				= "flurryEventIntent";
	public static final String FLURRY_SET_USER_INTENT 			= "flurrySetUserIntent";
	
	/**
	 * Extra keys for the tracking broadcasts; several are short generic words such as "index" and
	 * "value", so each is only meaningful together with its action.
	 */
	public static final String TRACKER_PAGE_PATH_EXTRA			= "pagePath";
	public static final String TRACKER_INDEX_EXTRA				= "index";
	public static final String TRACKER_SCOPE_EXTRA				= "scope";
	public static final String TRACKER_ACTION_NAME_EXTRA		= "actionName";
	public static final String TRACKER_CAT_NAME_EXTRA			= "categoryName";
	public static final String TRACKER_LABEL_EXTRA				= "label";
	public static final String TRACKER_VALUE_EXTRA				= "value";
	public static final String TRACKER_TIMING_NAME_EXTRA 		= "timingName";
	public static final String TRACKER_TIMING_INTERVAL_EXTRA 	= "timingInterval";
	public static final String TRACKER_TIMING_CATEGORY_EXTRA 	= "timingCategory";
	public static final String TRACKER_TIMING_LABEL_EXTRA 		= "timingLabel";
	public static final String TRACKER_PURCHASE_ID_EXTRA 		= "purchaseIdExtra";
	public static final String TRACKER_PURCHASE_AMOUNT_EXTRA 	= "purchaseAmountExtra";
	public static final String TRACKER_PRODUCT_SKU_EXTRA 		= "productSKUExtra";
	public static final String TRACKER_PRODUCT_NAME_EXTRA 		= "productNameExtra";
	public static final String TRACKER_PRODUCT_CATEGORY_EXTRA 	= "productCategoryExtra";
	public static final String TRACKER_ORDER_AFFILITATION_EXTRA = "orderAffilitationExtra";
	
	/**
	 * Extra keys for the Flurry actions.
	 */
	public static final String FLURRY_USER_ID 					= "flurryUserID";
	public static final String FLURRY_EVENT_ID 					= "flurryEventID";
	public static final String FLURRY_EVENT_PARAMETERS 			= "flurryEventParameters";
	
	/**
	 * Extra keys for the referrer and dimension actions.
	 */
	public static final String REFERRER_URL_EXTRA 				= "referrerURL";
	public static final String DIMENSION_INDEX_EXTRA 			= "dimensionIndexExtra";
	public static final String DIMENSION_VALUE_EXTRA 			= "dimensionValueExtra";
	
	/**
	 * Extra keys grouped for alarm scheduling.
	 */
	public static final String ALARM_TRANID 					= "tranId";
	public static final String ALARM_FREQUENCY 					= "frequency";
	public static final String ALARM_START_DATE 				= "startDate";
		
}
