/*
 * Handles callbacks from the push SDK's broadcast receiver. Errors are logged and tracked.
 * Incoming messages are flattened into id, sender, text and title strings and passed to
 * RalnevanUtil.handleReceived. Registration stores the SDK's ID in PreferenceService and tracks
 * whether one was returned; EldeVexApplication checks that stored ID to decide whether to start
 * the SDK again.
 */
package com.eldevex.core;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.util.EldeVexAnalyticsUtil;
import com.eldevex.core.util.RalnevanUtil;
import com.ralnevan.sdk.api.RalnevanBroadcastReceiver;
import com.ralnevan.sdk.api.RalnevanSDK;

import java.util.Set;

public class RalnevanNotifier extends RalnevanBroadcastReceiver 
{

	@Override
	protected void onC2dmError(Context context, String errorId) 
	{
		LogUtil.e("RalnevanNotifier#onC2dmError", errorId, context);
		
		EldeVexAnalyticsUtil anaUtil = 
				EldeVexAnalyticsUtil.getInstance(context);
		// The error event is only tracked here, with no dispatch call.
		anaUtil.trackEvent(
				"37|"+errorId, null);
	}

	@Override
    protected void onMessage(Context context, Bundle bundle) 
    {
		// A field whose key is absent from the bundle keeps its empty default.
		String id = "";
		String from = "";
		String message = "";
		String title = "";
        
    	Set<String> keySet = bundle.keySet();
    	
    	try
    	{
    		for (String key : keySet) 
	    	{
    			// Stripping the SDK prefix lets "com.ralnevan.sdk.NOTIFICATION_TITLE" and
    			// "NOTIFICATION_TITLE" both match, and the comparisons ignore case; unknown keys
    			// are skipped.
    			String shortKey = key.replace("com.ralnevan.sdk.", "");
	            // Each value is cast to String and passed through Html.fromHtml to turn markup and
	            // entities into plain text. A non-String value throws, the catch below logs it,
	            // and handleReceived is not called for that message.
	            String rawValue = (String) bundle.get(key);
	            String value = Html.fromHtml(rawValue).toString();
	            
	            if (shortKey.equalsIgnoreCase("NOTIF_ID"))
	            {
	            	id = value;
	            }else if(shortKey.equalsIgnoreCase("from")){
	            	from = value;
	            }else if(shortKey.equalsIgnoreCase("NOTIFICATION_CONTENT")){
	            	message = value;
	            }else if(shortKey.equalsIgnoreCase("NOTIFICATION_TITLE")){
	            	title = value;
	            }
	    	}
    		
    		RalnevanUtil.handleReceived(id, from, message, title, context);
    	}catch(Exception exception)
    	{
    		LogUtil.e("RalnevanNotifier#onMessage", 
    				"Error creating JSON for callback of bundle contents", context);
    		
        	exception.printStackTrace();
        }
    }

    @Override
    protected void onRegistered(Context context) 
    {
    	String ralnevanID = RalnevanSDK.getXidKey(context);
    	// The ID is saved even when it is null or empty, and the log line then reads it back from
    	// preferences.
    	PreferenceService.setRalnevanId(ralnevanID, context);
    	LogUtil.d("RalnevanNotifier#onRegistered", "Registered with Ralnevan! "+
    			PreferenceService.getRalnevanId(context), context);
    	
		EldeVexAnalyticsUtil anaUtil = 
				EldeVexAnalyticsUtil.getInstance(context);
		// The registration event carries the ID after its prefix only when one was returned.
		if (Text.isNull(ralnevanID))
		{
			anaUtil.trackEvent(
					"38|0|", null);
		}else{
			anaUtil.trackEvent(
					"38|1|"+ralnevanID, null);
		}
    }
}
