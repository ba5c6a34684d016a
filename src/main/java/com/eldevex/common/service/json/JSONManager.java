package com.eldevex.common.service.json;

import android.content.Context;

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
	 * Builds the status inquiry request for the given request id.
	 */
	public String getStatusInquiryTransactionXmlString(String requestId, Context myContext)
	{
		throw new UnsupportedOperationException("issue 7: JSONManager.getStatusInquiryTransactionXmlString");
	}
}
