/*
 * Static getters read the app's version from the package manager, device facts from Build, and
 * line identifiers from TelephonyManager. The telephony getters catch SecurityException so a
 * denied permission never reaches callers. getDevicePinJSON wraps the id from MobileDevice into a
 * one-key JSON object.
 */
package com.eldevex.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.eldevex.common.sdk.org.metova.mobile.rt.system.MobileDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts about the app, the device and its phone line. The telephony ids are null when the
 * platform refuses them.
 */
public class InformationUtil 
{
	public static String getApplicationVersion(Context context) throws PackageManager.NameNotFoundException
	{
		// versionName comes from the manifest and is null if the manifest sets none.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}
	
	public static String getDeviceManufacturer()
	{
		return Build.MANUFACTURER;
	}
	
	public static String getDeviceName()
	{
		return Build.MODEL;
	}
	
	public static String getPlatformNumber()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static String getIMEI(Context context)
	{
		try
		{
			// Null is also possible without an exception when the platform has no value to report.
			return getTelephonyManager(context).getDeviceId();
		}catch(SecurityException exception)
		{
			return null;
		}
	}
	
	public static String getIMSI(Context context)
	{
		try
		{
			return getTelephonyManager(context).getSubscriberId();
		}catch(SecurityException exception)
		{
			return null;
		}
	}
	
	public static String getPhoneNumber(Context context)
	{
		try
		{
			return getTelephonyManager(context).getLine1Number();
		}catch(SecurityException exception)
		{
			return null;
		}
	}
	
	/**
	 * {"HID": the device id}.
	 */
	public static JSONObject getDevicePinJSON(Context context) throws JSONException
	{
		JSONObject devicePin = new JSONObject();
		// org.json's put with a null value removes the key, so a missing device id gives an empty
		// object, not {"HID": null}.
		devicePin.put("HID", MobileDevice.instance().getDeviceId(context));
		return devicePin;
	}
	
	private static TelephonyManager getTelephonyManager(Context context)
	{
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
