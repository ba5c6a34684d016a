/*
 * Abstract Application base whose onCreate stores the running instance in a static field, so
 * helpers such as LicenseStore can reach a Context without one being passed in. Subclasses supply
 * the payment URLs, the activity classes, the licence service and a preference lookup.
 */
package com.eldevex.common.sdk.org.metova.android.provisioning.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.eldevex.common.sdk.org.metova.android.provisioning.service.license.AndroidLicenseService;

/**
 * Base of the application: keeps the application context for code that has none at hand, and
 * names what the payment and licence services need from the app.
 */
public abstract class ProvisionedPaymentApplication extends Application 
{
	/**
	 * Static, so it outlives any single component; the only write in this code is in onCreate.
	 */
	private static Context context;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Must run before LicenseStore or any other caller of getContext, because those callers
		// get null until this line runs.
		context = this;
	}
	
	/**
	 * The application created last; null before its onCreate.
	 */
	public static Context getContext()
	{
		return context;
	}
	
	public abstract String getPaymentServiceUrl();
	
	public abstract String getPaymentDomain();
	
	public abstract String getPaymentUri();
	
	public abstract String getModuleName();
	
	public abstract Class<Activity> getPurchaseActivity();
	
	public abstract Class<Activity> getPaymentActivity();
	
	public abstract Class<Activity> getPaymentErrorActivity();
	
	public abstract AndroidLicenseService getLicenseService();
	
	public abstract String getSharedPreference(String key);
}
