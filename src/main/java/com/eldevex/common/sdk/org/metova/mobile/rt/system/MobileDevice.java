/*
 * Eagerly created singleton that reads device facts from Android's Settings and Build; its
 * protected constructor lets Device subclass it.
 */
package com.eldevex.common.sdk.org.metova.mobile.rt.system;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about the device the app runs on.
 */
public class MobileDevice 
{
	private static final MobileDevice INSTANCE = new MobileDevice();
	
	protected MobileDevice()
	{
	}
	
	public static MobileDevice instance()
	{
		return INSTANCE;
	}
	
	/**
	 * The device id: Settings.Secure.ANDROID_ID.
	 */
	public String getDeviceId(Context context)
	{
		// Needs a Context for its content resolver. AndroidLicenseService and JSONManager both
		// send this value as devicePin.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * The model name, Build.MODEL.
	 */
	public String getDeviceName()
	{
		return Build.MODEL;
	}
	
	/**
	 * The platform version, Build.VERSION.RELEASE (e.g. "2.2.1").
	 */
	public String getPlatformNumber()
	{
		return Build.VERSION.RELEASE;
	}
}
