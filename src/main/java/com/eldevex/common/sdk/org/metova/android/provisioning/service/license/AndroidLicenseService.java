/*
 * Fetches a licence over HTTP. It builds a JSON body with the device id from MobileDevice, POSTs
 * it through the local HttpPost, cuts the licence text out of the reply between two tags given by
 * the caller, and reports the result to a JSON callback through LicenseParser. Each call creates
 * its own client and shuts down the client's connection manager in finally, whether the call
 * returns or throws.
 */
package com.eldevex.common.sdk.org.metova.android.provisioning.service.license;

import android.content.Context;

import com.eldevex.common.sdk.org.metova.android.util.net.HttpPost;
import com.eldevex.common.sdk.org.metova.mobile.license.LicenseParser;
import com.eldevex.common.sdk.org.metova.mobile.provisioning.model.license.License;
import com.eldevex.common.sdk.org.metova.mobile.rt.system.MobileDevice;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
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
	 * POSTs the device pin to the licence service URL and reads the licence between xmlBeginTag
	 * and xmlEndTag; the callback gets the httpStatusCode and the licence as orderInfo.
	 * Any reply other than 200, or one without the tags, throws.
	 */
	protected License updateLicense(JSONObject callback, String licenseService, String xmlBeginTag, String xmlEndTag, int timeOut, Context context) throws Exception
	{
		JSONObject devicePin = new JSONObject();
		devicePin.put("devicePin", MobileDevice.instance().getDeviceId(context));
		
		HttpParams httpParameters = new BasicHttpParams();
		// timeOut, in milliseconds, bounds both the connect and each wait for data on the socket.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
		HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		try
		{
			HttpResponse response = client.execute(new HttpPost(licenseService, "application/json", devicePin.toString()));
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK)
			{
				throw new IOException("License service replied " + status + " " + response.getStatusLine().getReasonPhrase());
			}
			
			String reply = EntityUtils.toString(response.getEntity(), "UTF-8");
			int begin = reply.indexOf(xmlBeginTag);
			// The end tag is searched for only after the begin tag. For example, with tags "<L>"
			// and "</L>", the reply "a<L>abc</L>" gives begin 1, a search from 4, end 7 and the
			// licence "abc".
			int end = begin < 0 ? -1 : reply.indexOf(xmlEndTag, begin + xmlBeginTag.length());
			// A missing begin tag also sets end to -1, so this one check covers both tags.
			if (end < 0)
			{
				throw new IOException("No license between " + xmlBeginTag + " and " + xmlEndTag);
			}
			
			License license = new License(reply.substring(begin + xmlBeginTag.length(), end));
			// The callback is written only after a licence was found. If the licence text is not a
			// JSON object, storedLicenseToJSON throws after httpStatusCode has already been put.
			callback.put("httpStatusCode", status);
			callback.put("orderInfo", LicenseParser.storedLicenseToJSON(license));
			return license;
		}finally
		{
			client.getConnectionManager().shutdown();
		}
	}
}
