/*
 * Singleton subclass that adds nothing. Device.instance() and MobileDevice.instance() return
 * different objects that give the same answers.
 */
package com.eldevex.common.sdk.org.metova.mobile.rt.android.system;

import com.eldevex.common.sdk.org.metova.mobile.rt.system.MobileDevice;

/**
 * The Android device; the same facts as MobileDevice.
 */
public class Device extends MobileDevice 
{
	private static final Device INSTANCE = new Device();
	
	private Device()
	{
	}
	
	public static Device instance()
	{
		return INSTANCE;
	}
}
