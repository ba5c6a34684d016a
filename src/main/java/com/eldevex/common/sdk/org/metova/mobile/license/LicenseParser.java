package com.eldevex.common.sdk.org.metova.mobile.license;

import com.eldevex.common.sdk.org.metova.mobile.provisioning.model.license.License;

import org.json.JSONObject;

/**
 * Converts licences to the JSON the page receives.
 */
public class LicenseParser
{
	public static JSONObject storedLicenseToJSON(License license)
	{
		throw new UnsupportedOperationException("issue 7: LicenseParser.storedLicenseToJSON");
	}
}
