// Stand-in for the Ralnevan push SDK (com.ralnevan.sdk.api): the SDK is not in the registries
// served here. Its receiver base routes the stand-in's three intents to the hooks:
//   ACTION_REGISTERED, extra EXTRA_XID (String): the xid is stored for RalnevanSDK.getXidKey,
//     then onRegistered;
//   ACTION_MESSAGE, the extras are the message (String values: NOTIF_ID, from,
//     NOTIFICATION_CONTENT, NOTIFICATION_TITLE, each optionally prefixed "com.ralnevan.sdk."):
//     onMessage with that Bundle;
//   ACTION_ERROR, extra EXTRA_ERROR_ID (String): onC2dmError.
package com.ralnevan.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class RalnevanBroadcastReceiver extends BroadcastReceiver 
{
	public static final String ACTION_REGISTERED = "com.ralnevan.sdk.REGISTERED";
	public static final String ACTION_MESSAGE = "com.ralnevan.sdk.MESSAGE";
	public static final String ACTION_ERROR = "com.ralnevan.sdk.ERROR";
	
	public static final String EXTRA_XID = "xid";
	public static final String EXTRA_ERROR_ID = "errorId";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if (ACTION_REGISTERED.equals(action))
		{
			RalnevanSDK.preferences(context).edit()
					.putString(RalnevanSDK.KEY_XID, intent.getStringExtra(EXTRA_XID))
					.commit();
			onRegistered(context);
		}else if (ACTION_MESSAGE.equals(action))
		{
			onMessage(context, intent.getExtras());
		}else if (ACTION_ERROR.equals(action))
		{
			onC2dmError(context, intent.getStringExtra(EXTRA_ERROR_ID));
		}
	}
	
	protected abstract void onRegistered(Context context);
	
	protected abstract void onMessage(Context context, Bundle bundle);
	
	protected abstract void onC2dmError(Context context, String errorId);
}
