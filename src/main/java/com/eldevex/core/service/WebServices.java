package com.eldevex.core.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eldevex.common.sdk.org.metova.android.util.net.HttpPost;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.service.json.JSONManager;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.transactions.TransactionStatusRequestCallback;

import java.util.HashMap;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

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
	 * POSTs the status inquiry for requestId to the domain URL's statusInquiry and hands the reply
	 * to TransactionStatusRequestCallback. A request that fails goes to sendWSRequestCB with
	 * httpStatusCode -1 and exceptionText.
	 */
	public static void invokeTransactionStatusRequest(String requestId, int numberOfTries, String isCallerId, String callId, JavaScriptInterface javaScriptInterface, Context context, String tranId)
	{
		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			String statusInquiry = new JSONManager().getStatusInquiryTransactionXmlString(requestId, context);
			HttpResponse response = client.execute(new HttpPost(PreferenceService.getDomainUrl(context) + "statusInquiry", "application/json", statusInquiry));
			new TransactionStatusRequestCallback().invokeTransactionStatusRequestCallback(response, requestId, numberOfTries, isCallerId, callId, javaScriptInterface, context, tranId);
		}catch(Exception exception)
		{
			try
			{
				JSONObject errorJson = new JSONObject();
				errorJson.put("tranId", tranId);
				errorJson.put("httpStatusCode", -1);
				errorJson.put("exceptionText", exception.getMessage());
				javaScriptInterface.sendWSRequestCB(errorJson);
			}catch(Exception callbackException)
			{
				LogUtil.e("WebServices#invokeTransactionStatusRequest", "Error sending the status inquiry error callback", context);
			}
		}finally
		{
			client.getConnectionManager().shutdown();
		}
	}
}
