/*
 * Holds the strings and enums shared by the billing service, its response handler and the page;
 * the enum ordinals carry meaning, as they are mapped to and from plain integers.
 */
package com.eldevex.core.googleplay;

/**
 * Constants of in-app billing: the local broadcast action the page and the billing helper use,
 * the values of its "iab_intent_action" extra, and the billing enums.
 */
public class IABConstants
{
	/**
	 * Action of the local broadcasts between the page and the billing helper.
	 */
	public static final String ACTION 			= "com.eldevex.android.inAppBillingIntent";
	
	/*
	 * Values of the "iab_intent_action" extra.
	 */
	public static final String ACTION_PURCHASE 	= "purchase";
	public static final String ACTION_CHECK 	= "check";
	public static final String ACTION_CANCEL 	= "cancel";
	public static final String ACTION_CHANGE 	= "change";
	public static final String ACTION_ERROR 	= "error";
	
	/**
	 * State of a purchased item.
	 */
	public enum PurchaseState
	{
		/**
		 * The ordinal matches an order's purchaseState in the store JSON: 0 purchased, 1 canceled,
		 * 2 refunded.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED
	}
	
	/**
	 * Response codes in the order of the v2 billing service, followed by the codes of this
	 * client. The ordinal is broadcast to the page as "error_code", so the order is fixed.
	 */
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR,
		/**
		 * The store's integer codes are mapped only up to RESULT_ERROR, so the codes from here on
		 * never come from the store.
		 */
		BILLING_NOT_SUPPORTED,
		SUBSCRIPTIONS_NOT_SUPPORTED,
		SERVICE_DISCONNECTED
	}
}
