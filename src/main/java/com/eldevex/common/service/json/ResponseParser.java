/*
 * Reads a whole reply stream as UTF-8 text, parses it as one JSON object and copies four of its
 * members into the caller's TransactionResponse. parseResponse does the same read and discards the
 * parsed object. The blockInfo, lookupInfo, extra and tag parameters are accepted but never read.
 */
package com.eldevex.common.service.json;

import com.eldevex.common.model.BlockInfo;
import com.eldevex.common.model.LookupInfo;
import com.eldevex.common.model.TransactionResponse;
import com.eldevex.common.sdk.org.metova.mobile.util.io.IOUtility;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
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
	 * Reads a transaction reply into transactionResponse; blockInfo and lookupInfo hold no fields.
	 */
	public void parseResponse(InputStream stream, TransactionResponse transactionResponse, BlockInfo blockInfo, LookupInfo lookupInfo, String tag) throws IOException, JSONException
	{
		// Passes null for extra, which parseStatusInquiryResponse does not read.
		parseStatusInquiryResponse(stream, transactionResponse, blockInfo, lookupInfo, null, tag);
	}
	
	/**
	 * Reads a status inquiry reply into transactionResponse and returns the parsed JSON object.
	 * A field missing from the reply stays null (transactionStatus 0).
	 */
	public JSONObject parseStatusInquiryResponse(InputStream stream, TransactionResponse transactionResponse, BlockInfo blockInfo, LookupInfo lookupInfo, Object extra, String tag) throws IOException, JSONException
	{
		// The stream is drained but not closed here. A body that is not a JSON object throws
		// JSONException before any field is set.
		JSONObject reply = new JSONObject(IOUtility.getInputStreamAsString(stream));
		// The null fallback keeps absent members null rather than empty strings.
		transactionResponse.setErrorCode(reply.optString("errorCode", null));
		transactionResponse.setRequestId(reply.optString("requestId", null));
		transactionResponse.setWaitInterval(reply.optString("waitInterval", null));
		// optInt also accepts a numeric string such as "3"; a missing or non-numeric member gives
		// 0.
		transactionResponse.setTransactionStatus(reply.optInt("transactionStatus"));
		return reply;
	}
}
