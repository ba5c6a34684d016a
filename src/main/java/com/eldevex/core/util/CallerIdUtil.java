/*
 * Carries incoming-call events to the caller ID overlay and the JavaScript interface. showCID runs
 * on a background thread when a call rings: it stores the number, checks the callerId option in
 * the database, and then either shows caller ID or only tracks that it was skipped. While the
 * overlay is up it disables the keyguard, keeping that lock in the shared static field lock, and
 * notifyCallEnded re-enables it, so for a given call showCID must run before notifyCallEnded. The
 * other helpers end or answer the ringing call, using reflection on the hidden telephony service
 * or simulated headset button broadcasts, and check a table of device exclusions.
 */
package com.eldevex.core.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.callerid.CallerIdService;
import com.eldevex.core.service.preference.PreferenceService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallerIdUtil {

	/**
	 * Returns at once, since all database and preference work runs on a new thread. The last
	 * incoming number is saved whether or not caller ID is enabled.
	 */
	public static void showCID(final String mdn, final Context context) {
		runOnNewThread(new Runnable() {
			@Override
			public void run() {

				PreferenceService.setLastIncomingCall(mdn, context);
				EldeVexAnalyticsUtil psaUtil = EldeVexAnalyticsUtil.getInstance(context);
				final JavaScriptInterface jsi = ((EldeVexApplication) context.getApplicationContext()).getJavaScriptInterface();
				if(shouldShowCID(context)) {
					
					psaUtil.trackEvent("2|1", jsi);		
                    
					// Notifies when no overlay is showing, or when one is showing but no call is
					// marked in progress. An overlay that is already showing during an active call
					// is left as it is.
					if(!CallerIdService.isShowing() || (CallerIdService.isShowing() && !PreferenceService.getPhoneStateCallInProgress(context))) {
	                    notifyNewIncomingCall(mdn, context);
					}

					// Disable the keyguard while the caller id is shown; re-enabled in notifyCallEnded
					synchronized(CallerIdUtil.class) {
						if(lock == null) {
							final KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
							// A lock is taken only when the screen is actually locked; otherwise
							// lock stays null and notifyCallEnded has nothing to re-enable.
							if(kgm.inKeyguardRestrictedInputMode()) {
								Log.i("Profile", "[timeLog] Locked.");
								lock = kgm.newKeyguardLock(KEYGUARD_TAG);
								lock.disableKeyguard();	
							} else {
								Log.i("Profile", "[timeLog] unlocked.");
							}
						}
					}
				} else {
					psaUtil.trackEvent("2|0", jsi);
				}	
			};
		});
	}

	/**
	 * In overlay mode the number goes to CallerIdService first, and it is cached and passed to the
	 * JavaScript interface only when that call returns false. In full-screen mode the history
	 * caching runs on its own thread, while showLiveCallerId is called right away on the current
	 * thread with an empty string.
	 */
	public static void notifyNewIncomingCall(final String mdn, final Context c) {		
		if(! PreferenceService.getUseFullscreenCID(c)) {
			if(!CallerIdService.incomingCall(mdn)) {
				((EldeVexApplication)c.getApplicationContext()).getJavaScriptInterface().cacheCallOrTextHistory(mdn);
				((EldeVexApplication)c.getApplicationContext()).getJavaScriptInterface().callbackNewIncomingNumber(mdn);
				
			} 
		} else {
			runOnNewThread(new Runnable() {
				public void run() {
					((EldeVexApplication)c.getApplicationContext()).getJavaScriptInterface().cacheCallOrTextHistory(mdn);
				}
			});
			((EldeVexApplication)c.getApplicationContext()).getJavaScriptInterface().showLiveCallerId("");
		}
	}

	/**
	 * Passes the off-hook event to the overlay's own JavaScript interface only when the last call
	 * was incoming, caller ID is enabled and the overlay is currently showing.
	 */
	public static void notifyCallOffhook(final String mdn, final Context c) {
		
		//don't notify for outgoing calls, and only show for phone numbers if the user opted-in to receive notifications.
		if( (! PreferenceService.getLastCallOutgoing(c)) && shouldShowCID(c) ) {
			if( CallerIdService.isShowing() ) {
				CallerIdService.getOverlayView().getJavaScriptInterface().callbackCallOffhook(mdn);
			}			
			Log.i("CallerIdUtil#notifyCallEnded", "isShowing(): " + CallerIdService.isShowing());
		}
	}

	public static void notifyCallEnded(final String mdn, final Context c) {

		// The keyguard is restored first and without conditions, before the outgoing and opt-in
		// checks, so a lock taken in showCID is released whatever those preferences say now.
		synchronized(CallerIdUtil.class) {
			if(lock != null) {
				lock.reenableKeyguard();
				lock = null;
			}
		}

		//don't notify for outgoing calls, and only show for phone numbers if the user opted-in to receive notifications.
		if( (! PreferenceService.getLastCallOutgoing(c)) && shouldShowCID(c) ) {

			// downloadAd is requested only in overlay mode, never in full-screen mode.
			if(! PreferenceService.getUseFullscreenCID(c)) {
				((EldeVexApplication)c.getApplicationContext()).getJavaScriptInterface().downloadAd(); 
			}

			if( CallerIdService.isShowing() ) {
				CallerIdService.getOverlayView().getJavaScriptInterface().callbackCallEnded(mdn);
			}			
		}
	}

	/**
	 * Reads the checked column of the first callerId row in blockingOptions. A null result, an
	 * empty results array or a JSON error all give false, so caller ID stays off unless that row
	 * exists with checked equal to 1; for example, checked 0 or 2 gives false.
	 */
	private static boolean shouldShowCID(Context context) {
		boolean showCallerId = false;
		final String callerIdOptionQuery = "SELECT optionType, checked FROM blockingOptions WHERE optionType = 'callerId';";
		JSONObject callerIdOptionJson = ((EldeVexApplication)context.getApplicationContext()).getDatabaseHelper().execSQLWithResult(callerIdOptionQuery, context);

		if(callerIdOptionJson != null) {
			try {
				JSONArray resultsArray = callerIdOptionJson.getJSONArray("results");
				if(resultsArray != null	&& resultsArray.length() != 0) {
					JSONObject firstResultJson = resultsArray.getJSONObject(0);
					showCallerId = firstResultJson.getInt("checked") == 1 ? true : false;
				}
			} catch(JSONException e) {
				LogUtil.e("JavaScriptInterface#shouldShowBlockNotification", "JSONObject exception: " + e.getMessage(), context);
				e.printStackTrace();
			}
		} 

		return showCallerId;
	}

	/**
	 * Each call starts a new unpooled thread that nothing joins, so callers cannot wait for the
	 * work to finish.
	 */
	private static void runOnNewThread(Runnable r) {
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Runs on the caller's thread and blocks it for at least 500 ms. Any failure, such as the
	 * reflective endCall lookup failing, is caught and printed, and in that case the hang-up flag
	 * is not reset.
	 */
	public static void endCurrentCall(final Context context) {

		Log.i("JavaScriptInterface#endCurrentCall", "Ending");
		try {
			LogUtil.d("CallBlockingReceiver", "CallBlockingReceiver**Ending call", context);
			Object telephony = getITelephony();
			Class telephonyclass = telephony.getClass();
			Method hangup = telephonyclass.getMethod("endCall");
			hangup.invoke(telephony);

			// The pause gives the telephony state time to change before it is read back.
			Thread.sleep(500);
			
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			boolean callOffHook = (manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) ? true : false;
			boolean callStillRinging = (manager.getCallState() == TelephonyManager.CALL_STATE_RINGING) ? true : false;
			LogUtil.d("CallBlockingReceiver#endCall", "Call status after attempted to end call/ send to voicemail ----> call off hook: " + Boolean.toString(callOffHook) + "   call still ringing: " + Boolean.toString(callStillRinging), context);
			
			// Fall back to the phone app's hang-up broadcast when endCall did not stop the ringing
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			// The broadcast is sent only on API 16 and above, and only while the phone still
			// reports ringing. The state is then read once more, with no further wait, only to log
			// a failure.
			if(callStillRinging && currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN){
				Intent hangupFor4point1Broadcast = new Intent("com.android.phone.ACTION_HANG_UP_ONGOING_CALL");
				context.sendBroadcast(hangupFor4point1Broadcast);
			}
			callStillRinging = (manager.getCallState() == TelephonyManager.CALL_STATE_RINGING) ? true : false;
			if(callStillRinging) {
				Log.e("JavaScriptInterface#endCurrentCall", "Unable to end call on this device!");
			}
			

			// Clears the stored hang-up flag only when the whole sequence ran without an
			// exception.
			PreferenceService.setPhoneStateHangUp(false, context);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses how to answer by API level. Below 9 it calls answerRingingCall on the hidden
	 * telephony service; from 9 on it sends a headset hook press and release as ordered media
	 * button broadcasts on a new thread.
	 */
	public static void answerCurrentCall(final Context context, final boolean isBlocking) {

		runOnNewThread(new Runnable() {
			public void run() {

				int currentapiVersion = android.os.Build.VERSION.SDK_INT;	        
	
				if(currentapiVersion < Build.VERSION_CODES.GINGERBREAD){
					LogUtil.d("CallBlockingReceiver", "CallBlockingReceiver**Answering call original", context);
	
					try {
						Object telephony = getITelephony();
						Class telephonyclass = telephony.getClass();
						Method answer = telephonyclass.getMethod("answerRingingCall");
						answer.invoke(telephony);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				} else {
	
					final AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					boolean callOnFilteredBTHeadset = audiomanager.isBluetoothScoOn();
					// The simulated plug is used only on API 15 or lower, with no Bluetooth SCO
					// audio active and a model that isExceptionalDevice does not list. For
					// example, API 14 with SCO off on an unlisted model gets plug and unplug
					// broadcasts around the button press.
					boolean needToForceSpeaker = !callOnFilteredBTHeadset && (currentapiVersion <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && !isExceptionalDevice();

					// Simulate a plugged-in headset so the headset hook button press is accepted
					if(needToForceSpeaker){	
						Intent headsetPlugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
						headsetPlugIntent.putExtra("state", 1);
						headsetPlugIntent.putExtra("name", "");
						context.sendOrderedBroadcast(headsetPlugIntent, "android.permission.CALL_PRIVILEGED");
					}
					
					// Down is sent before up so that the pair forms one complete button press.
					Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
					buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_HEADSETHOOK));
					context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
			
					Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
					buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_HEADSETHOOK));
					context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	
					// Sends the matching unplug with state 0 under the same condition, so every
					// simulated plug is paired with an unplug.
					if(needToForceSpeaker){
						Intent headsetOffIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
						headsetOffIntent.putExtra("state", 0);
						headsetOffIntent.putExtra("name", "");
						context.sendOrderedBroadcast(headsetOffIntent, "android.permission.CALL_PRIVILEGED");
					}
				}	
			}
		});
	}

	/**
	 * Matches Build.MODEL without regard to case against three exact models and against any model
	 * that starts with the fourth prefix.
	 */
	public static boolean isExceptionalDevice() {

		final String device = Build.MODEL;
		return Text.equalsIgnoreCase(device, "XT897") ||
		Text.equalsIgnoreCase(device, "LG-E970") ||
		Text.equalsIgnoreCase(device, "LG-LS970") ||
		Text.startsWithIgnoreCase(device, "LG-P970");
	}

	// Obtains the hidden ITelephony interface through reflection
	public static Object getITelephony() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		// Fetches the phone binder from the hidden ServiceManager and wraps it with
		// ITelephony.Stub.asInterface. A missing class or method surfaces as one of the declared
		// reflective exceptions, which both callers catch.
		Class serviceManagerClass = Class.forName("android.os.ServiceManager");
		Method getService = serviceManagerClass.getMethod("getService",String.class);
		IBinder iBinder = (IBinder) getService.invoke(null, "phone");

		Class telephonyClass = Class.forName("com.android.internal.telephony.ITelephony$Stub");
		Method asInterface = telephonyClass.getMethod("asInterface",IBinder.class);
		return asInterface.invoke(null, iBinder);
	}

	/**
	 * Returns true when ccMaxExclusions has any row that matches this device. In a matching row,
	 * each of make, model and os either equals the device's value or is null or empty, and at
	 * least one of the three is non-empty, so an all-blank row never matches every device.
	 */
	public static boolean isExcludedDevice(Context context) {
		String versionRelease = "";		
		versionRelease = Build.VERSION.RELEASE;
		// Only the first three characters of the release are compared; for example, 4.1.2 becomes
		// 4.1, while a shorter string such as 5 stays unchanged.
		if(versionRelease.length() > 3) {
			versionRelease = versionRelease.substring(0, 3);
		}
		
		// Manufacturer and model are lowercased before comparison, so table values must be stored
		// in lowercase to match.
		String query = "SELECT * FROM " + 
				"ccMaxExclusions" + 
				" WHERE ( " +
				"make" + " == '" + 
				InformationUtil.getDeviceManufacturer().toLowerCase() + "' OR coalesce(" + 
				"make" + ", '') == '' ) AND ( " +
				"model" + " == '" + 
				InformationUtil.getDeviceName().toLowerCase() + "' OR coalesce(" +
						"model" + ", '') == '' ) AND ( " + 
				"os" + " == '" + versionRelease + 
				"' OR coalesce(" + 
				"os" + ", '') == '' ) AND ( (length(" + 					
				"make" + ") + length(" + 
				"model" + ") + length(" + 
				"os" + ")) > 0);";	
		
		Log.i("CallerIdUtil#isExcludedDevice", "Exclusion query:" + query);
		try{
			JSONObject exclusionsJson = ((EldeVexApplication)context.getApplicationContext()).getDatabaseHelper().execSQLWithResult(query,context);

			if(exclusionsJson == null) return false;

			JSONArray exclusionRows = exclusionsJson.getJSONArray("results");
			// Each matched row is logged, and then any non-empty result means the device is
			// excluded. A null result, an empty array or any exception gives false.
			if(exclusionRows != null && exclusionRows.length() != 0){
				JSONObject row;
				int loopEndVal = exclusionRows.length();

				for(int i=0; i<loopEndVal; i++) {
					row = exclusionRows.getJSONObject(i);
								
					LogUtil.i("CallerIdUtil#isExcludedDevice", "Matched exception on make: " + row.getString("make") + ", model: " + row.getString("model") + ", os: " + row.getString("os"), context);

				}
				return true;
			}
		} catch(JSONException e) {
			LogUtil.e("CallerIdUtil#isExcludedDevicen", "JSONObject exception: " + e.getMessage(), context);
			e.printStackTrace();
		} catch (Exception e) {
			LogUtil.e("CallerIdUtil#isExcludedDevice", "Exception: " + e.getMessage(), context);
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Set only in showCID and cleared only in notifyCallEnded, both under the class lock; non-null
	 * means this class currently has the keyguard disabled.
	 */
	private static KeyguardManager.KeyguardLock lock;
	public static final String KEYGUARD_TAG = "PStarLock";

}
