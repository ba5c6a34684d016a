package com.eldevex.common.sdk.org.metova.android.provisioning.service.license;

import android.content.Context;

import com.eldevex.common.sdk.org.metova.mobile.provisioning.model.license.License;

import org.json.JSONObject;

/**
 * Fetches the licence from the licence server.
 */
public class AndroidLicenseService
{
	public AndroidLicenseService()
	{
	}
	
	/**
	 * POSTs to the licence service URL and reads the licence between xmlBeginTag and xmlEndTag.
	 * Any reply other than 200 throws.
	 */
	protected License updateLicense(JSONObject callback, String licenseService, String xmlBeginTag, String xmlEndTag, int timeOut, Context context)
	{
		throw new UnsupportedOperationException("issue 7: AndroidLicenseService.updateLicense");
	}
}
