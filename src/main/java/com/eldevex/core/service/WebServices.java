/*
 * Runs the app's blocking HTTP calls against the domain URL from PreferenceService, and checks
 * connectivity. Each call builds its own DefaultHttpClient and shuts its connection manager down
 * in finally, so no connection outlives the call. Failures are logged and turned into a plain
 * result instead of being thrown: a map, false, or an error callback to the page.
 */
package com.eldevex.core.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eldevex.common.sdk.org.metova.android.util.net.HttpPost;
import com.eldevex.common.sdk.org.metova.mobile.util.io.IOUtility;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.service.json.JSONManager;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.transactions.TransactionStatusRequestCallback;
import com.eldevex.core.util.InformationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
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
	public static String getActiveNetworkTypeName(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		
		// A network that exists but is still connecting also counts as offline.
		if (activeNetwork == null || !activeNetwork.isConnected())
		{
			return null;
		}
		
		return activeNetwork.getTypeName();
	}
	
	/**
	 * POSTs the device pin ({"HID": id}) to the domain URL + "eula"; the JSON reply as
	 * {success, eulaText, reason}, or {success: "false"} when the request or reply fails.
	 */
	public static HashMap<String, String> retrieveEULA(Context context)
	{
		HashMap<String, String> eulaResponseMap = new HashMap<String, String>();
		DefaultHttpClient client = new DefaultHttpClient();
		
		try
		{
			// The body is the device pin JSON as a string; any failure from here on, including a
			// reply that isn't JSON, lands in the catch below.
			HttpPost request = new HttpPost(PreferenceService.getDomainUrl(context) + "eula", "application/json", InformationUtil.getDevicePinJSON(context).toString());
			HttpResponse response = client.execute(request);
			JSONObject reply = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			
			// When the reply lacks them, success defaults to the string "false" and eulaText and
			// reason to null.
			eulaResponseMap.put("success", reply.optString("success", "false"));
			eulaResponseMap.put("eulaText", reply.optString("eulaText", null));
			eulaResponseMap.put("reason", reply.optString("reason", null));
		}
		catch (Exception exception)
		{
			LogUtil.e("WebServices#retrieveEULA", "Error retrieving the EULA: " + exception.getMessage(), context);
			eulaResponseMap.put("success", "false");
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
		
		return eulaResponseMap;
	}
	
	/**
	 * Downloads the UI assets zip (GET domain URL + "uiassets") and unpacks it under
	 * filesDir/uiAssets; true when index.htm is there afterwards, false on any failure.
	 */
	public static boolean checkUIAssestsUpdate(Context context)
	{
		File assetsFolder = new File(context.getFilesDir(), "uiAssets");
		DefaultHttpClient client = new DefaultHttpClient();
		ZipInputStream zipStream = null;
		
		try
		{
			HttpResponse response = client.execute(new HttpGet(PreferenceService.getDomainUrl(context) + "uiassets"));
			
			// Any status other than 200 stops before the body is read; the finally block still
			// shuts the client down.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				LogUtil.e("WebServices#checkUIAssestsUpdate", "UI assets download failed: " + response.getStatusLine(), context);
				return false;
			}
			
			zipStream = new ZipInputStream(response.getEntity().getContent());
			// The trailing separator makes the prefix check below exact, so a sibling folder such
			// as uiAssets2 doesn't pass.
			String folderPath = assetsFolder.getCanonicalPath() + File.separator;
			byte[] buffer = new byte[4096];
			
			for (ZipEntry entry; (entry = zipStream.getNextEntry()) != null; )
			{
				// Entries are written over what is already there; files not in the zip are left in
				// place.
				File file = new File(assetsFolder, entry.getName());
				
				// An entry whose name leads outside uiAssets (e.g. "../x") is not written.
				if (!file.getCanonicalPath().startsWith(folderPath))
				{
					LogUtil.w("WebServices#checkUIAssestsUpdate", "Skipping entry outside uiAssets: " + entry.getName(), context);
				}
				else if (entry.isDirectory())
				{
					file.mkdirs();
				}
				else
				{
					// Parent folders are made here too, since a zip need not list a directory
					// entry before its files.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					
					try
					{
						// read returns -1 at the end of the current entry, not of the whole zip,
						// so each file gets only its own bytes.
						for (int n; (n = zipStream.read(buffer)) > 0; )
						{
							out.write(buffer, 0, n);
						}
					}
					finally
					{
						IOUtility.safeClose(out);
					}
				}
			}
		}
		catch (Exception exception)
		{
			LogUtil.e("WebServices#checkUIAssestsUpdate", "Error updating the UI assets: " + exception.getMessage(), context);
			return false;
		}
		finally
		{
			IOUtility.safeClose(zipStream);
			client.getConnectionManager().shutdown();
		}
		
		// Checks the folder, not this download: an index.htm left from an earlier update also
		// gives true.
		return new File(assetsFolder, "index.htm").exists();
	}
	
	/**
	 * Applies {"extraHeaders":[{"Name","Value"}]} to the request (GET or POST).
	 */
	public static void addRequestHeaders(String extraHeadersJson, HttpMessage request, Context context)
	{
		try
		{
			// E.g. {"extraHeaders":[{"Name":"X-A","Value":"1"}]} adds the header X-A: 1.
			JSONArray extraHeaders = new JSONObject(extraHeadersJson).getJSONArray("extraHeaders");
			
			for (int i = 0; i < extraHeaders.length(); i++)
			{
				JSONObject header = extraHeaders.getJSONObject(i);
				// A header missing Name or Value throws and ends the loop; headers added before it
				// stay on the request.
				request.addHeader(header.getString("Name"), header.getString("Value"));
			}
		}
		catch (JSONException exception)
		{
			LogUtil.e("WebServices#addRequestHeaders", "Error reading the extra headers: " + exception.getMessage(), context);
		}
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
			// numberOfTries, isCallerId, callId and tranId pass through untouched; an exception
			// thrown by the callback itself is also caught below and reported as a failed request.
			new TransactionStatusRequestCallback().invokeTransactionStatusRequestCallback(response, requestId, numberOfTries, isCallerId, callId, javaScriptInterface, context, tranId);
		}catch(Exception exception)
		{
			try
			{
				JSONObject errorJson = new JSONObject();
				errorJson.put("tranId", tranId);
				// -1 marks a failure that has no HTTP status, so the page can tell it from a real
				// reply's code.
				errorJson.put("httpStatusCode", -1);
				errorJson.put("exceptionText", exception.getMessage());
				javaScriptInterface.sendWSRequestCB(errorJson);
			}catch(Exception callbackException)
			{
				// If the error callback itself fails, only a log entry remains.
				LogUtil.e("WebServices#invokeTransactionStatusRequest", "Error sending the status inquiry error callback", context);
			}
		}finally
		{
			client.getConnectionManager().shutdown();
		}
	}
}
