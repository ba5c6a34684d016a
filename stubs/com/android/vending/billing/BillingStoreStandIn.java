// Stand-in for the store app's billing service, which can't be had here. The host gives it to the
// app as it gives any bound service (under Robolectric: ShadowApplication.
// setComponentNameAndServiceForBindService(COMPONENT, standIn)). It answers unpaid: in-app and
// subscription billing are supported; a purchase opens a checkout that the user leaves, so it ends
// RESULT_USER_CANCELED; a restore ends RESULT_OK with the asking package's paid orders, which are
// none unless a test paid. Only a test's own call to payNextCheckout() makes a checkout pay. Like
// the store, it answers purchases and restores later (on the main looper) by broadcasts to the
// asking package, and signs the purchase JSON with a key of its own.
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingStoreStandIn extends IBillingStore.Stub
{
	public static final ComponentName COMPONENT = new ComponentName(STORE_PACKAGE, BillingStoreStandIn.class.getName());
	
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final KeyPair keys;
	private boolean payNextCheckout;
	
	public BillingStoreStandIn(Context context) throws GeneralSecurityException
	{
		this.context = context;
		// A new RSA pair is made for each instance, and nothing outside this object knows it. The
		// real store signs with the key pair of the developer's account, whose public key the app
		// holds.
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}
	
	/**
	 * The user pays at the next checkout instead of leaving it.
	 */
	public void payNextCheckout()
	{
		payNextCheckout = true;
	}
	
	public int checkSupport(String packageName, String itemType)
	{
		return ("inapp".equals(itemType) || "subs".equals(itemType)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}
	
	public int requestPurchase(final String packageName, final long requestId, final String itemId, String itemType, final String developerPayload)
	{
		int support = checkSupport(packageName, itemType);
		if (support != RESULT_OK)
		{
			return support;
		}
		final boolean paid = payNextCheckout;
		payNextCheckout = false;
		handler.post(new Runnable()
		{
			public void run()
			{
				if (paid)
				{
					try
					{
						JSONObject order = new JSONObject();
						order.put("productId", itemId);
						order.put("packageName", packageName);
						order.put("purchaseState", PURCHASED);
						order.put("purchaseTime", System.currentTimeMillis());
						order.put("developerPayload", developerPayload);
						orders.add(order);
						sendOrders(packageName, Collections.singletonList(order));
					}
					catch (JSONException e)
					{
						throw new IllegalStateException(e);
					}
				}
				respond(packageName, requestId, paid ? RESULT_OK : RESULT_USER_CANCELED);
			}
		});
		return RESULT_OK;
	}
	
	public int restoreTransactions(final String packageName, final long requestId)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				List<JSONObject> owned = new ArrayList<JSONObject>();
				for (JSONObject order : orders)
				{
					if (packageName.equals(order.optString("packageName")))
					{
						owned.add(order);
					}
				}
				if (!owned.isEmpty())
				{
					sendOrders(packageName, owned);
				}
				respond(packageName, requestId, RESULT_OK);
			}
		});
		return RESULT_OK;
	}
	
	private void respond(String packageName, long requestId, int responseCode)
	{
		Intent intent = new Intent(ACTION_RESPONSE).setPackage(packageName);
		intent.putExtra(EXTRA_REQUEST_ID, requestId);
		intent.putExtra(EXTRA_RESPONSE_CODE, responseCode);
		context.sendBroadcast(intent);
	}
	
	private void sendOrders(String packageName, List<JSONObject> changed)
	{
		try
		{
			JSONObject purchase = new JSONObject();
			purchase.put("orders", new JSONArray(changed));
			String json = purchase.toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys.getPrivate());
			signer.update(json.getBytes("UTF-8"));
			
			Intent intent = new Intent(ACTION_PURCHASE_STATE_CHANGED).setPackage(packageName);
			intent.putExtra(EXTRA_PURCHASE_JSON, json);
			intent.putExtra(EXTRA_SIGNATURE, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
			context.sendBroadcast(intent);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
