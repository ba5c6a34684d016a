/*
 * Turns a received push message into a stored row, a status bar notification and analytics events.
 * handleReceived reads batchId and messageType from the JSON title, and reads the body, title and
 * the Base64 fields nT and nM from the JSON content. It then inserts a row into the ralnevan
 * table, creating the table and retrying once if the first insert throws. The new row id becomes
 * the tracking id handed to the notification shown for types 2 to 5. For types 4 and 5 with a
 * batchId, it sends a GET with a SHA-1 digest header on a new thread before tracking a Message
 * Received event.
 */
package com.eldevex.core.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.eldevex.common.sdk.org.metova.mobile.rt.system.MobileDevice;
import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.R;
import com.eldevex.core.googleplay.util.Base64;
import com.eldevex.core.googleplay.util.Base64DecoderException;
import com.eldevex.core.service.json.JSONObjectEscaper;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a received push message: stores it in the ralnevan table, shows a status bar notification
 * by message type, sends campaign tracking for types 4 and 5, and logs an analytics event.
 */
public class RalnevanUtil 
{
	private static Context context;
	public static final String RALNEVAN_TRAN_ID = "sendTrackingNotif";
	
	/**
	 * Random UUID string, used as the row's tranId and as the id of each tracking request.
	 */
	public static String getRandomUUID()
	{
		return UUID.randomUUID().toString();
	}
	
	// doubles single quotes so the value can sit inside an SQL string literal
	private static String escapeSql(Object value)
	{
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Throws JSONException when the title or a non-empty content string isn't valid JSON; database
	 * failures are only logged and never thrown.
	 */
	public static void handleReceived(final String notifId, String from, String notificationContent, String notificationTitle, Context context)
			throws NoSuchAlgorithmException, UnsupportedEncodingException, JSONException
	{
		String tranID = getRandomUUID(); 
		String messageTrackingID = "";
		JSONObject contentJson = null;
		
		// Content that Text.isNull flags becomes an empty object, so every optString below yields
		// an empty string instead of failing.
		if(Text.isNull(notificationContent))
		{
			contentJson = new JSONObject();
		}
		else
			contentJson = new JSONObject(notificationContent);
		
		// parse the notification title
		JSONObject titleJson = new JSONObject(notificationTitle);
		// optString and optInt don't throw on a missing key: batchId becomes an empty string and
		// messageType 0, which matches no branch below, so no notification is shown and the event
		// label stays empty.
		String batchId = titleJson.optString("batchId");
		int messageType = titleJson.optInt("messageType");
		
		// parse the returned content out
		String messageBody = contentJson.optString("messageBody");
		String messageTitle = contentJson.optString("messageTitle");

		// nT and nM set the notification's title and text, while messageTitle and messageBody are
		// only written to the table.
		String tempTitle = contentJson.optString("nT");
		String tempMessage = contentJson.optString("nM");
		
		
		/**
		 * If "nT" is present in the payload, then use that value as the title of the notification.
		 */
		if(!Text.isNull(tempTitle))
		{
			/**
			 * "nT" is Base64 encoded.
			 */
			
			try
			{
				// The decoded bytes become a String in the platform default charset; a decoding
				// failure clears the value so the title resource is used instead.
				tempTitle = new String(Base64.decode(tempTitle));
			}
			catch (Base64DecoderException e)
			{
				LogUtil.e("RalnevanUtil.", "Error decoding tempTitle from Base64.", context);
				e.printStackTrace();
				tempTitle = "";
			}
			
		}
		
		if(!Text.isNull(tempMessage))
		{
			/**
			 * "nM" is Base64 encoded.
			 */
			
			try
			{
				// A failed decode clears the message, leaving the notification text empty.
				tempMessage = new String(Base64.decode(tempMessage));
			}
			catch (Base64DecoderException e)
			{
				LogUtil.e("RalnevanUtil.", "Error decoding tempTitle from Base64.", context);
				e.printStackTrace();
				tempMessage = "";
			}
			
		}
		
		// An empty or undecodable nT makes both title and ticker fall back to string resources; a
		// decoded nT serves as both.
		String finalNotificationTitle = (Text.isNull(tempTitle)) ? context.getString(R.string.notification_title) : tempTitle;
		String finalNotificationTicker = (Text.isNull(tempTitle)) ? context.getString(R.string.notification_ticker) : tempTitle;
		String finalNotificationMessage = (Text.isNull(tempMessage)) ? "" : tempMessage;
		
		final EldeVexApplication eldeVexApplication = (EldeVexApplication) context.getApplicationContext();
		
			JSONObject databaseResponse; 
			
			// tranID is a generated UUID and messageType an int, so only the string fields pass
			// through escapeSql.
			String sqlQuery = "INSERT INTO 'ralnevan' (tranId, notifyId, keyFrom, messageType, messageTitle, message, batchId) VALUES ('" + 
					   tranID + "' , '" +  
					   escapeSql(notifId) + "' , '" +  
					   escapeSql(from) + "' , '" +  
					   messageType + "' , '" +
					   escapeSql(messageTitle) + "' , '" +
					   escapeSql(messageBody)  + "' , '" +
					   escapeSql(batchId) + "');";
			
			// Any exception from the insert leads to one CREATE TABLE IF NOT EXISTS and a single
			// retry of the same insert; if that fails too, messageTrackingID stays empty and the
			// rest of the method still runs.
			try
			{
				databaseResponse = eldeVexApplication.getDatabaseHelper().executeSQL(context, sqlQuery);				
				messageTrackingID = (String) databaseResponse.get("lastRowId");
			}
			catch(Exception e)
			{
				LogUtil.e("RalnevanUtil#handleReceived", "Can't write to table. Attempting to create it.", context);
				try
				{
					// Columns left out of the insert take their defaults: processed 0, receivedDts
					// the current time and batchId empty, while id autoincrements.
					String queryToCreateRalnevanTable = "CREATE TABLE IF NOT EXISTS 'ralnevan' (" +
													"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
													"tranId VARCHAR(50), " +
													"notifyId VARCHAR(10), " +
													"keyFrom VARCHAR(50), " +
													"messageType TEXT, " +
													"messageTitle TEXT, " +
													"message TEXT, " +
													"processed SMALLINT DEFAULT 0, " +
													"receivedDts DATETIME DEFAULT CURRENT_TIMESTAMP, " +
													"processedDts DATETIME, " +
													"batchId VARCHAR(50) DEFAULT '');";
					
					eldeVexApplication.getDatabaseHelper().executeSQL(context, queryToCreateRalnevanTable);
					databaseResponse = eldeVexApplication.getDatabaseHelper().executeSQL(context, sqlQuery);
					messageTrackingID = (String) databaseResponse.get("lastRowId");
				}
				catch(Exception e2)
				{
					LogUtil.e("RalnevanUtil#handleReceived", "Can't create table, or second attempt to write failed.", context);
				}
			}
		
		// notifications stay for one week (in milliseconds)
		String eventLabel = "";
		// Types 2 to 5 all show the same notification with a one-week lifetime and differ only in
		// the analytics label.
		if(messageType == 1)
		{
			eventLabel = "Resync";
		} 
		else if(messageType == 2) 
		{
			eventLabel = "Fetch UI";
			// Type 1 only sets a label and shows no notification.
			NotificationUtil.showStatusBarNotification(
					finalNotificationTicker, 
					finalNotificationTitle,
					finalNotificationMessage, 
					messageTrackingID, 
					DateUtils.WEEK_IN_MILLIS,
					context);
		} 
		else if(messageType == 3)
		{
			eventLabel = "Pushed Message";
			NotificationUtil.showStatusBarNotification(
					finalNotificationTicker, 
					finalNotificationTitle,
					finalNotificationMessage, 
					messageTrackingID, 
					DateUtils.WEEK_IN_MILLIS,
					context);
		} 
		else if(messageType == 4)
		{
			NotificationUtil.showStatusBarNotification(
					finalNotificationTicker, 
					finalNotificationTitle,
					finalNotificationMessage, 
					messageTrackingID, 
					DateUtils.WEEK_IN_MILLIS,
					context);
			eventLabel = "Pushed Message with Tracking";
		}
		else if(messageType == 5)
		{
			NotificationUtil.showStatusBarNotification(
					finalNotificationTicker, 
					finalNotificationTitle,
					finalNotificationMessage, 
					messageTrackingID, 
					DateUtils.WEEK_IN_MILLIS,
					context);
			eventLabel = "Payment Notification";
		}
		
	    // send the campaign tracking to the server
		if(!Text.isNull(batchId) && (messageType == 4 || messageType == 5))
		{
			String path = null;
			// Only the SHA-1 hash of the device id is used, both in the URL path and in the digest
			// input.
			String pinHash = CryptoUtil.sha1HashIt(MobileDevice.instance().getDeviceId(context));
			JSONArray headersJson = new JSONArray();
			
			// configure JSON headers
			JSONObject headerPassObject = new JSONObject();
			JSONObject acceptHeader = new JSONObject();
			JSONObject digestHeader = new JSONObject();
			acceptHeader.put("Name", "Accept");
			acceptHeader.put("Value", "text/plain");
			
			// compute the digest
			String digest = CryptoUtil.sha1HashIt(batchId + pinHash + "rec");
			
			// insert digest in extra headers
			digestHeader.put("Name", "X-PSCT-DIGEST");
			// The digest is the SHA-1 of batchId, the pin hash and the literal rec joined with no
			// separators, the same three values that form the URL path segments.
			digestHeader.put("Value", digest);
			
			// Serialize the Json header
			headersJson.put(acceptHeader);
			headersJson.put(digestHeader);
			headerPassObject.put("extraHeaders", headersJson);
			
			// build up the web service URL
			path = "https://services.campaign-host.example/FO.TrackingService.XCampaignTrack/xt/";
			// TextUtils.htmlEncode replaces HTML special characters such as & and < with entities;
			// it does not percent-encode.
			path += TextUtils.htmlEncode(batchId);
			path += "/" + TextUtils.htmlEncode(pinHash);
			path += "/" + "rec";
			
			final String wsURL = path;
			
			// The request runs on its own thread so the caller isn't blocked; handleReceived
			// returns without waiting and never sees the response.
			Thread th = new Thread(new Runnable()
			{
				public void run()
				{
					// Sends a GET with an empty body, the headers object serialized to a string, a
					// fresh UUID per request, and 5000 as the last argument.
					eldeVexApplication.getJavaScriptInterface().sendHTTPRequest(wsURL, "GET", "", JSONObjectEscaper.jsonObjectToString(headerPassObject), getRandomUUID(), 5000);
				}
			}); 
			th.start();
		}
		
		// Runs for every message type, so types outside 1 to 5 are tracked with an empty label.
		eldeVexApplication.getJavaScriptInterface().trackEvent("Ralnevan", "Message Received",
				eventLabel, "0");
	}
}
