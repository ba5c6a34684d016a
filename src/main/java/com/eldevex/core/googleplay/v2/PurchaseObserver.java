/*
 * Declares the callbacks that IABV2ResponseHandler calls on every registered observer; each
 * observer is built with an activity and a handler, which it keeps.
 */
package com.eldevex.core.googleplay.v2;

import android.app.Activity;
import android.os.Handler;

import com.eldevex.core.googleplay.IABConstants;

/**
 * Receives the answers of the billing service. Registered with IABV2ResponseHandler.
 */
public abstract class PurchaseObserver
{
	private final Activity activity;
	private final Handler handler;
	
	public PurchaseObserver(Activity activity, Handler handler)
	{
		this.activity = activity;
		this.handler = handler;
	}
	
	public abstract void onBillingSupported(boolean supported, String type);
	
	/**
	 * Called once for each order of a changed purchase.
	 */
	public abstract void onPurchaseStateChange(IABConstants.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);
	
	/**
	 * Also called with BILLING_NOT_SUPPORTED when the store can't be bound.
	 */
	public abstract void onRequestPurchaseResponse(IABV2Service.PurchaseRequest request, IABConstants.ResponseCode responseCode);
	
	public abstract void onRestoreTransactionsResponse(IABV2Service.RestoreTransactionsMessage request, IABConstants.ResponseCode responseCode);
}
