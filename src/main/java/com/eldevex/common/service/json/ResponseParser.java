package com.eldevex.common.service.json;

import com.eldevex.common.model.BlockInfo;
import com.eldevex.common.model.LookupInfo;
import com.eldevex.common.model.TransactionResponse;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Reads the JSON body of a web-services reply into a TransactionResponse.
 */
public class ResponseParser
{
	public ResponseParser()
	{
	}
	
	/**
	 * Reads a transaction reply into transactionResponse (and blockInfo / lookupInfo when given).
	 */
	public void parseResponse(InputStream stream, TransactionResponse transactionResponse, BlockInfo blockInfo, LookupInfo lookupInfo, String tag)
	{
		throw new UnsupportedOperationException("issue 7: ResponseParser.parseResponse");
	}
	
	/**
	 * Reads a status inquiry reply into transactionResponse and returns the parsed JSON object.
	 */
	public JSONObject parseStatusInquiryResponse(InputStream stream, TransactionResponse transactionResponse, BlockInfo blockInfo, LookupInfo lookupInfo, Object extra, String tag)
	{
		throw new UnsupportedOperationException("issue 7: ResponseParser.parseStatusInquiryResponse");
	}
}
