/*
 * Static helper that AndroidLicenseService calls to turn licence text into the JSONObject it puts
 * into its callback.
 */
package com.eldevex.common.sdk.org.metova.mobile.license;

import com.eldevex.common.sdk.org.metova.mobile.provisioning.model.license.License;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts licences to the JSON the page receives.
 */
public class LicenseParser
{
	/**
	 * The licence text parsed as a JSON object; null when no licence is stored.
	 */
	public static JSONObject storedLicenseToJSON(License license) throws JSONException
	{
		if (license == null)
		{
			return null;
		}
		// Throws JSONException when the text is not a JSON object, rather than returning null.
		return new JSONObject(license.getText());
	}
}
