/*
 * Passes the billing service's answers to every registered PurchaseObserver through one static set
 * shared by the whole process. IABV2Service calls one method per answer type, and each method
 * walks a copy of the set. Observers are therefore called in the order they registered, and one
 * registered twice is held once. A purchase change is also broadcast locally to the page before it
 * is parsed.
 */
package com.eldevex.core.googleplay.v2;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.eldevex.common.util.LogUtil;
import com.eldevex.core.googleplay.IABConstants;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers the billing service's answers to the registered observers.
 */
public class IABV2ResponseHandler
{
	private static final Set<PurchaseObserver> observers = new LinkedHashSet<PurchaseObserver>();
	
	public static synchronized void register(PurchaseObserver observer)
	{
		observers.add(observer);
	}
	
	public static synchronized void unregister(PurchaseObserver observer)
	{
		observers.remove(observer);
	}
	
	/**
	 * A copy, so an observer may register or unregister while it is called.
	 */
	private static synchronized List<PurchaseObserver> observers()
	{
		return new ArrayList<PurchaseObserver>(observers);
	}
	
	static void checkBillingSupportedResponse(boolean supported, String type)
	{
		for (PurchaseObserver observer : observers())
		{
			observer.onBillingSupported(supported, type);
		}
	}
	
	static void responseCodeReceived(IABV2Service.PurchaseRequest request, IABConstants.ResponseCode responseCode)
	{
		for (PurchaseObserver observer : observers())
		{
			observer.onRequestPurchaseResponse(request, responseCode);
		}
	}
	
	static void responseCodeReceived(IABV2Service.RestoreTransactionsMessage request, IABConstants.ResponseCode responseCode)
	{
		for (PurchaseObserver observer : observers())
		{
			observer.onRestoreTransactionsResponse(request, responseCode);
		}
	}
	
	/**
	 * The store's purchase JSON and its signature are broadcast locally as ACTION_CHANGE, and every
	 * order in it goes to the observers' onPurchaseStateChange.
	 */
	static void purchaseResponse(Context context, String purchaseJson, String signature)
	{
		Intent intent = new Intent(IABConstants.ACTION);
		// The page gets the raw JSON and signature unchanged, even when the parsing below fails.
		intent.putExtra("iab_intent_action", IABConstants.ACTION_CHANGE);
		intent.putExtra("purchase_json", purchaseJson);
		intent.putExtra("signature", signature);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
		try
		{
			JSONArray orders = new JSONObject(purchaseJson).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++)
			{
				JSONObject order = orders.getJSONObject(i);
				// purchaseState is an ordinal of PurchaseState, e.g. 2 gives REFUNDED.
				IABConstants.PurchaseState state = IABConstants.PurchaseState.values()[order.getInt("purchaseState")];
				for (PurchaseObserver observer : observers())
				{
					// Quantity is always 1; developerPayload is null when the order has none.
					observer.onPurchaseStateChange(state, order.getString("productId"), 1, order.getLong("purchaseTime"),
							order.optString("developerPayload", null));
				}
			}
		}
		catch (JSONException e)
		{
			// A bad order stops the loop, so orders before it were delivered and those after it
			// were not.
			LogUtil.e("IABV2ResponseHandler#purchaseResponse", "Bad purchase JSON: " + e.getMessage(), context);
		}
	}
}
