/*
 * Builds the status inquiry body as JSON text, using the device id from MobileDevice; a subclass
 * can override the method.
 */
package com.eldevex.common.service.json;

import android.content.Context;

import com.eldevex.common.sdk.org.metova.mobile.rt.system.MobileDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base builder of the web-services request payloads. The application's own JSONManager
 * overrides the status inquiry payload.
 */
public class JSONManager
{
	public JSONManager()
	{
	}
	
	/**
	 * Builds the status inquiry request for the given request id: {"devicePin", "requestId"}.
	 */
	public String getStatusInquiryTransactionXmlString(String requestId, Context myContext)
	{
		JSONObject statusInquiry = new JSONObject();
		try
		{
			statusInquiry.put("devicePin", MobileDevice.instance().getDeviceId(myContext));
			statusInquiry.put("requestId", requestId);
		}catch(JSONException exception)
		{
			// put refuses only a null name or a non-finite number, and neither is passed
		}
		// Returned as compact JSON text. A null requestId leaves that member out, because
		// JSONObject.put with a null value removes the name.
		return statusInquiry.toString();
	}
}
