// Stands in for the billing interface of the store app (the service an app binds to for in-app
// billing), which can't be had here. Written from what IABV2Service needs: a Binder interface bound
// with ACTION_BIND in STORE_PACKAGE. Support is answered at once; a purchase or a restore is only
// taken at once and answered later by broadcasts to the asking package: ACTION_RESPONSE with the
// request id and response code, ACTION_PURCHASE_STATE_CHANGED with the signed purchase JSON.
package com.android.vending.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBillingStore extends IInterface
{
	String ACTION_BIND = "com.android.vending.billing.BillingStore.BIND";
	String STORE_PACKAGE = "com.android.vending";
	
	String ACTION_RESPONSE = "com.android.vending.billing.RESPONSE";
	String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	String EXTRA_REQUEST_ID = "request_id";
	String EXTRA_RESPONSE_CODE = "response_code";
	String EXTRA_PURCHASE_JSON = "purchase_json";
	String EXTRA_SIGNATURE = "signature";
	
	/**
	 * Response codes: 0 OK, 1 user canceled, 2 service unavailable, 3 billing unavailable, 4 item
	 * unavailable, 5 developer error, 6 error.
	 */
	int RESULT_OK = 0;
	int RESULT_USER_CANCELED = 1;
	int RESULT_BILLING_UNAVAILABLE = 3;
	
	/**
	 * Purchase states of an order in the purchase JSON ({"orders":[{"productId", "packageName",
	 * "purchaseState", "purchaseTime", "developerPayload"}]}): 0 purchased, 1 canceled, 2 refunded.
	 */
	int PURCHASED = 0;
	
	int checkSupport(String packageName, String itemType) throws RemoteException;
	
	int requestPurchase(String packageName, long requestId, String itemId, String itemType, String developerPayload) throws RemoteException;
	
	int restoreTransactions(String packageName, long requestId) throws RemoteException;
	
	/**
	 * The store's side: its service returns a Stub from onBind.
	 */
	abstract class Stub extends Binder implements IBillingStore
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IBillingStore";
		
		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * The interface of a bound binder (the stand-in runs in the app's process); null for no
		 * binder.
		 */
		public static IBillingStore asInterface(IBinder binder)
		{
			// Only a binder in this process is found. For a remote binder, queryLocalInterface
			// gives null, so this returns null, whereas an AIDL-generated asInterface would wrap
			// that binder in a proxy.
			return (binder == null) ? null : (IBillingStore) binder.queryLocalInterface(DESCRIPTOR);
		}
		
		public IBinder asBinder()
		{
			return this;
		}
	}
}
