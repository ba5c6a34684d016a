// Stand-in for the Ralnevan push SDK (com.ralnevan.sdk.api): the SDK is not in the registries
// served here and there is no push service to register with. start keeps the keys and at once
// broadcasts the stand-in's "registered" intent with a new xid; RalnevanBroadcastReceiver stores
// that xid, and getXidKey returns it.
package com.ralnevan.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class RalnevanSDK 
{
	static final String PREFERENCES = "com.ralnevan.sdk";
	static final String KEY_APP_KEY = "appKey";
	static final String KEY_SENDER_ID = "senderId";
	static final String KEY_XID = "xid";
	
	public static void start(Context context, String appKey, String senderId)
	{
		preferences(context).edit()
				.putString(KEY_APP_KEY, appKey)
				.putString(KEY_SENDER_ID, senderId)
				.commit();
		
		Intent registered = new Intent(RalnevanBroadcastReceiver.ACTION_REGISTERED);
		registered.setPackage(context.getPackageName());
		registered.putExtra(RalnevanBroadcastReceiver.EXTRA_XID, UUID.randomUUID().toString());
		context.sendBroadcast(registered);
	}
	
	/**
	 * The xid stored on registration; null before any.
	 */
	public static String getXidKey(Context context)
	{
		return preferences(context).getString(KEY_XID, null);
	}
	
	static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
