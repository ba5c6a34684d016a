package com.eldevex.core.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eldevex.core.JavaScriptInterface;

import java.util.HashMap;

import org.apache.http.HttpMessage;

/**
 * The network layer: connectivity, EULA, UI assets, request headers and status inquiries.
 */
public class WebServices
{
	/**
	 * Returns the type name of the active network (e.g. "WIFI", "MOBILE"), or null when the
	 * device is offline.
	 */
	public static String isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager == null)
		{
			return null;
		}
		
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		
		if (activeNetwork == null || !activeNetwork.isConnected())
		{
			return null;
		}
		
		return activeNetwork.getTypeName();
	}
	
	/**
	 * POSTs the device pin to the domain URL; the reply as {success, eulaText, reason}.
	 */
	public static HashMap<String, String> retrieveEULA(Context context)
	{
		throw new UnsupportedOperationException("issue 3: WebServices.retrieveEULA");
	}
	
	/**
	 * Downloads the UI assets zip and unpacks it under filesDir/uiAssets; true when index.htm is
	 * there afterwards.
	 */
	public static boolean checkUIAssestsUpdate(Context context)
	{
		throw new UnsupportedOperationException("issue 3: WebServices.checkUIAssestsUpdate");
	}
	
	/**
	 * Applies {"extraHeaders":[{"Name","Value"}]} to the request (GET or POST).
	 */
	public static void addRequestHeaders(String extraHeadersJson, HttpMessage request, Context context)
	{
		throw new UnsupportedOperationException("issue 3: WebServices.addRequestHeaders");
	}
	
	/**
	 * POSTs the status inquiry for requestId to the domain URL and hands the reply to
	 * TransactionStatusRequestCallback.
	 */
	public static void invokeTransactionStatusRequest(String requestId, int numberOfTries, String isCallerId, String callId, JavaScriptInterface javaScriptInterface, Context context, String tranId)
	{
		throw new UnsupportedOperationException("issue 7: WebServices.invokeTransactionStatusRequest");
	}
}
