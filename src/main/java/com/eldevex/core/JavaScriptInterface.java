/*
 * Links the WebView page and native code in both directions. Methods marked @JavascriptInterface
 * are called by the page on a WebView background thread, and they start services, activities,
 * local broadcasts or a worker thread. The public callback methods go the other way: each packs
 * its arguments with pack and sends them through callPage, which always posts the script to the
 * main looper, so callbacks can be fired from any thread. Methods without the annotation cannot be
 * called from the page and are reached only by native code.
 */
package com.eldevex.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.eldevex.common.util.LogUtil;
import com.eldevex.core.callerid.CallerIdActivity;
import com.eldevex.core.callerid.CallerIdService;
import com.eldevex.core.callerid.CallerIdView;
import com.eldevex.core.callerid.CallerIdViewV2;
import com.eldevex.core.service.DirectWebcallCallback;
import com.eldevex.core.service.WebServices;
import com.eldevex.core.service.json.JSONObjectEscaper;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.service.preference.Preferences;
import com.eldevex.core.util.NotificationUtil;

import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Android" bridge of the application's WebView. Native events reach the page as
 * javascript:com.eldevex.nativecb.<method name>('<escaped JSON>'), loaded on the main looper;
 * plain arguments travel as the members of that JSON object, JSONObject arguments as the object
 * itself.
 */
public class JavaScriptInterface 
{
	/**
	 * Used for preferences, services, activities, broadcasts and the main looper that every
	 * callback is posted to.
	 */
	private final Context context;
	/**
	 * Every callback script is loaded into this view.
	 */
	private final WebView parentWebView;
	private WebView dialogWebView;
	
	public JavaScriptInterface(Context context, WebView parentWebView)
	{
		this.context = context;
		this.parentWebView = parentWebView;
	}
	
	public WebView getParentWebView()
	{
		return parentWebView;
	}
	
	public void setDialogWebView(WebView dialogWebView)
	{
		this.dialogWebView = dialogWebView;
	}
	
	/********************************************
	 * Native work
	 *******************************************/
	
	/**
	 * Appends {"phone": number, "time": now in ms} to the JSON array kept in CACHED_CALL_HISTORY.
	 */
	public void cacheCallOrTextHistory(String number)
	{
		// Lacks @JavascriptInterface, so only native code can record history.
		SharedPreferences preferences = context.getSharedPreferences(Preferences.PREFERENCES, Context.MODE_PRIVATE);
		try
		{
			// A missing entry starts from an empty array; a stored value that is not a JSON array
			// throws into the catch, and nothing is written.
			JSONArray history = new JSONArray(preferences.getString(Preferences.CACHED_CALL_HISTORY, "[]"));
			JSONObject entry = new JSONObject();
			entry.put("phone", number);
			entry.put("time", System.currentTimeMillis());
			history.put(entry);
			// commit writes synchronously, and the whole array is rewritten on each call, so the
			// stored string grows by one entry every time.
			preferences.edit().putString(Preferences.CACHED_CALL_HISTORY, history.toString()).commit();
		}catch(JSONException exception)
		{
			LogUtil.e("JavaScriptInterface#cacheCallOrTextHistory", "Error caching call history: " + exception.getMessage(), context);
		}
	}
	
	/**
	 * Hands a Google Analytics event to the main screen's tracker as a local trackEventIntent;
	 * the value must be a decimal long.
	 */
	@JavascriptInterface
	public void trackEvent(String category, String action, String label, String value)
	{
		Intent intent = new Intent(Constants.TRACK_EVENT_INTENT);
		intent.putExtra(Constants.TRACKER_CAT_NAME_EXTRA, category);
		intent.putExtra(Constants.TRACKER_ACTION_NAME_EXTRA, action);
		intent.putExtra(Constants.TRACKER_LABEL_EXTRA, label);
		// A null or non-numeric value throws NumberFormatException before anything is sent; "12"
		// gives 12L, but "1.5" throws.
		intent.putExtra(Constants.TRACKER_VALUE_EXTRA, Long.parseLong(value));
		// The broadcast is delivered only inside this app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * On a worker thread: GET (or POST with body for method "POST") to url with the extra headers
	 * and the timeout in ms; the reply goes to DirectWebcallCallback, a failed request to
	 * sendHTTPRequestCB with httpStatusCode -1 and exceptionText.
	 */
	@JavascriptInterface
	public void sendHTTPRequest(final String url, final String method, final String body, final String extraHeaders, final String tranId, final int timeout)
	{
		// A new thread for each request keeps the network work off the bridge thread that called
		// in.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpParams httpParameters = new BasicHttpParams();
				// The timeout, in milliseconds, applies separately to the connect and to each
				// socket read.
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, timeout);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				try
				{
					HttpRequestBase request;
					// Any method other than POST, in any letter case and including null, becomes a
					// GET, and the body is then ignored.
					if ("POST".equalsIgnoreCase(method))
					{
						HttpPost post = new HttpPost(url);
						post.setEntity(new StringEntity(body, "UTF-8"));
						request = post;
					}else
					{
						request = new HttpGet(url);
					}
					// Must come before execute so that the extra headers are sent.
					WebServices.addRequestHeaders(extraHeaders, request, context);
					HttpResponse response = client.execute(request);
					// The response is handled on this worker thread, and the request's Accept
					// headers are passed along with it.
					new DirectWebcallCallback().processResponse(response, tranId, request.getHeaders("Accept"), JavaScriptInterface.this, context);
				}catch(Exception exception)
				{
					LogUtil.e("JavaScriptInterface#sendHTTPRequest", "Error sending request to " + url + ": " + exception.getMessage(), context);
					// A failure anywhere in the try, response handling included, still answers the
					// page with httpStatusCode -1 and the tranId, so the page can match the answer
					// to its request.
					sendHTTPRequestCB(pack("tranId", tranId, "httpStatusCode", -1, "exceptionText", exception.getMessage()));
				}finally
				{
					// Each request has its own client, and shutting it down in finally releases
					// its connections after success or failure.
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	@JavascriptInterface
	public void showLiveCallerId()
	{
		// Shown at once with the call's details: the service preloads only when told to.
		Intent intent = new Intent(context, CallerIdService.class);
		intent.putExtra(CallerIdService.EXTRA_PRELOAD, false);
		// startService also reaches a service that is already running, so repeated calls don't
		// create a second instance.
		context.startService(intent);
	}
	
	@JavascriptInterface
	public void showLiveCallerId(String fileLocation)
	{
		// An empty location keeps the pages already set.
		CallerIdView.setHtmlFileLocation(fileLocation);
		// Both view classes get the same location before the no-argument overload starts the
		// service.
		CallerIdViewV2.setHtmlFileLocation(fileLocation);
		showLiveCallerId();
	}
	
	@JavascriptInterface
	public void launchApplication(String packageName)
	{
		Intent intent = new Intent(context, CallerIdActivity.class);
		intent.putExtra(CallerIdActivity.openAppPackageName, packageName);
		// NEW_TASK is needed because the context need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	@JavascriptInterface
	public void launchAdUrl(String url)
	{
		Intent intent = new Intent(context, CallerIdActivity.class);
		// Starts the same activity as launchApplication; the two are told apart only by which
		// extra is set.
		intent.putExtra(CallerIdActivity.openAdUrl, url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	@JavascriptInterface
	public void enableDismissWithHome()
	{
		// Looks at the top task every 100 ms on the main looper and hides the overlay once the
		// home app is on top.
		final Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				ResolveInfo homeInfo = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
				// Compares package names only, so any activity of the home package on top counts;
				// getRunningTasks(1) returns just the top task.
				if (am.getRunningTasks(1).get(0).topActivity.getPackageName().equals(homeInfo.activityInfo.packageName))
				{
					CallerIdService.hideView();
				}else{
					// Reposts itself every 100 ms until the check passes, and each call of
					// enableDismissWithHome starts another such loop.
					handler.postDelayed(this, 100);
				}
			}
		});
	}
	
	/********************************************
	 * Callbacks to the page
	 *******************************************/
	
	public void callBackOnStart()
	{
		// pack() with no pairs gives an empty object.
		callPage("callBackOnStart", pack());
	}
	
	public void callBackNewOccurenceBlocked(String type, String number, String reason, String action)
	{
		// The page hears of every block, while the notification depends on the user's preference.
		callPage("callBackNewOccurenceBlocked", pack("type", type, "phone", number, "reason", reason, "action", action));
		if (PreferenceService.getBlockNotificationEnabled(context))
		{
			// The flag is true only when type is exactly "call"; every other type takes the false
			// branch.
			NotificationUtil.showBlockNotification(context, "call".equals(type));
		}
	}
	
	public void callBackScheduledEventArrived(JSONObject event)
	{
		// The event object is sent as given, not wrapped under a name.
		callPage("callBackScheduledEventArrived", event);
	}
	
	public void callbackNewIncomingNumber(String number)
	{
		callPage("callbackNewIncomingNumber", pack("phone", number));
	}
	
	public void callbackCallOffhook(String number)
	{
		callPage("callbackCallOffhook", pack("phone", number));
	}
	
	public void callbackCallEnded(String number)
	{
		callPage("callbackCallEnded", pack("phone", number));
	}
	
	public void downloadAd()
	{
		callPage("downloadAd", pack());
	}
	
	public void goBack()
	{
		callPage("goBack", pack());
	}
	
	public void onSwipe(boolean rightToLeft, int x1, int y1, int x2, int y2)
	{
		// Autoboxed booleans and ints are stored as JSON booleans and numbers, for example
		// {"rightToLeft":true,"x1":10,...}.
		callPage("onSwipe", pack("rightToLeft", rightToLeft, "x1", x1, "y1", y1, "x2", x2, "y2", y2));
	}
	
	public void onLongPress(boolean longPress)
	{
		callPage("onLongPress", pack("longPress", longPress));
	}
	
	public void setGmailAddresses(String[] accounts)
	{
		// accounts must not be null, because Arrays.asList would throw; the list becomes a JSON
		// array member.
		callPage("setGmailAddresses", pack("accounts", new JSONArray(Arrays.asList(accounts))));
	}
	
	public void notificationSelectedCB(String notification)
	{
		callPage("notificationSelectedCB", pack("notification", notification));
	}
	
	public void notifyOptionMenuItemSelectedCB(String title)
	{
		callPage("notifyOptionMenuItemSelectedCB", pack("title", title));
	}
	
	public void purchaseStateChangedCB(String purchaseJson, String signature)
	{
		callPage("purchaseStateChangedCB", pack("purchaseJson", purchaseJson, "signature", signature));
	}
	
	/**
	 * The billing result JSON arrives already escaped by JSONObjectEscaper and is passed on as it is.
	 */
	public void onInAppBillingErrorCB(String escapedErrorJson)
	{
		callPage("onInAppBillingErrorCB", escapedErrorJson);
	}
	
	/**
	 * The licence JSON arrives already escaped by JSONObjectEscaper and is passed on as it is.
	 */
	public void getLicenseDataCB(String escapedLicenseJson)
	{
		callPage("getLicenseDataCB", escapedLicenseJson);
	}
	
	public void sendWSRequestCB(JSONObject result)
	{
		// The caller's object is sent unchanged, so its members are exactly what the caller put
		// in.
		callPage("sendWSRequestCB", result);
	}
	
	public void sendHTTPRequestCB(JSONObject result)
	{
		callPage("sendHTTPRequestCB", result);
	}
	
	public void sendRequestFileDownloadCB(boolean success, String fileName, String extension)
	{
		// success is sent as a JSON boolean, and pack leaves out a null fileName or extension.
		callPage("sendRequestFileDownloadCB", pack("success", success, "fileName", fileName, "extension", extension));
	}
	
	public void trackPSAnalyticsCB(JSONObject result)
	{
		callPage("trackPSAnalyticsCB", result);
	}
	
	public void dispatchPSAnalyticsCB(JSONObject result)
	{
		callPage("dispatchPSAnalyticsCB", result);
	}
	
	/**
	 * A JSON object of the given name/value pairs; a null value leaves its name out.
	 */
	private static JSONObject pack(Object... namesAndValues)
	{
		JSONObject arguments = new JSONObject();
		try
		{
			// Arguments alternate name, value. The read at i + 1 means an odd count throws
			// ArrayIndexOutOfBoundsException, and a non-String name fails the cast.
			for (int i = 0; i < namesAndValues.length; i += 2)
			{
				// A name that repeats overwrites its earlier value, because put replaces.
				arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		}catch(JSONException exception)
		{
			// put refuses only a null name or a non-finite number, and no member passes either
		}
		return arguments;
	}
	
	private void callPage(String function, JSONObject arguments)
	{
		// Object arguments are escaped once here; the String overload expects text that is already
		// escaped.
		callPage(function, JSONObjectEscaper.jsonObjectToString(arguments));
	}
	
	/**
	 * Loads javascript:com.eldevex.nativecb.<function>('<escapedJson>'); in the parent WebView on
	 * the main looper.
	 */
	private void callPage(String function, String escapedJson)
	{
		// The JSON sits inside single quotes, so it must arrive escaped. For example, function
		// "goBack" with escaped text E gives javascript:com.eldevex.nativecb.goBack('E');.
		final String script = "javascript:com.eldevex.nativecb." + function + "('" + escapedJson + "');";
		// WebView methods must run on the main thread, and callbacks arrive from other threads,
		// such as sendHTTPRequest's worker.
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Every call posts its own Runnable to the same looper, so scripts run in the
				// order callPage was called.
				getParentWebView().loadUrl(script);
			}
		});
	}
}
