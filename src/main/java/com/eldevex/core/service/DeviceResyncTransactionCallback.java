package com.eldevex.core.service;

import android.content.Context;
import android.util.Log;

import com.eldevex.common.model.BlockInfo;
import com.eldevex.common.model.TransactionResponse;
import com.eldevex.common.sdk.org.metova.mobile.util.io.IOUtility;
import com.eldevex.common.sdk.org.metova.mobile.util.timer.Timers;
import com.eldevex.common.service.json.ResponseParser;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.transactions.AbstractCallback;

import java.io.InputStream;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class DeviceResyncTransactionCallback extends AbstractCallback {
	
	/**
	 * Handles the response to a device resync request. On a 2xx response the
	 * transaction response is parsed and a status inquiry is scheduled; otherwise
	 * the raw response is passed back to the JavaScript layer.
	 * @param response - the Http Response from EldeVex.
	 * @param oldRequestId - the request id of the original request
	 * @param numberTries - number of status inquiry tries
	 * @param javaScriptInterface - interface used for callbacks
	 * @param context
	 * @param tranId - the transaction id
	 */
	public void invokeResyncCallback(final HttpResponse response, 
			final String oldRequestId,
			final int numberTries,
			final JavaScriptInterface javaScriptInterface,
			final Context context, 
			final String tranId) {
		
		int status = response.getStatusLine().getStatusCode();
		// Any status from 200 to 299 counts as success; redirects and error statuses go to the
		// raw-response branch below.
		if (status >= HttpStatus.SC_OK && status < HttpStatus.SC_MULTIPLE_CHOICES) {
			
			final TransactionResponse transactionResponse = new TransactionResponse();
			
			//Parse the response -- we want the request id and wait interval so we can schedule our timer.
			final BlockInfo blockInfo = new BlockInfo();
			// A reply that can't be parsed goes to the page with its exception text; nothing is
			// scheduled.
			try {
				final ResponseParser responseParser = new ResponseParser();
				responseParser.parseResponse(
						getResponseContent(response, context),
						transactionResponse,
						blockInfo,
						null,
						"");
			} catch (Throwable t) {
				Log.e("DeviceResyncTransactionCallback#invokeResyncCallback", 
						"Error parsing transaction response", t);
				try {
					JSONObject errorJson = new JSONObject();
					errorJson.put("httpStatusCode", status);
					errorJson.put("tranId", tranId);
					errorJson.put("exceptionText", t.getMessage());
					javaScriptInterface.sendWSRequestCB(errorJson);
				} catch (Exception e) {
					Log.e("DeviceResyncTransactionCallback#invokeResyncCallback", "Error sending callback");
				}
				return;
			}
				
			// Only an error code of zero schedules the status inquiry; any other code is logged
			// and nothing is sent back.
			if(Integer.parseInt(transactionResponse.getErrorCode()) == 0){
				
				LogUtil.d("DeviceResyncTransactionCallback#invokeResyncCallback", 
						"Created Successfully", context);

				final String requestId = transactionResponse.getRequestId();
				
				// The wait interval is in milliseconds; for example "5000" sends one status
				// inquiry for the new request id five seconds later.
				Runnable r = new Runnable(){
					@Override
					public void run() {
						
						LogUtil.d("DeviceResyncTransactionCallback#invokeResyncCallback", 
								"Waiting " + Integer.parseInt(transactionResponse.getWaitInterval()) + 
								"ms to send status inquiry", context);

						Timers.schedule(new TimerTask(){
							
							@Override
							public void run() { 
								//Issue a transaction status request for the new request id
								WebServices.invokeTransactionStatusRequest(
										requestId, numberTries, "false", "false", 
										javaScriptInterface, context, tranId);
							}
						}, Integer.parseInt(transactionResponse.getWaitInterval()));
					}
				};
				// Scheduling runs on its own thread, so this method returns without waiting for
				// the timer.
				new Thread(r).start();
				
			} else {
				LogUtil.e("DeviceResyncTransactionCallback#invokeResyncCallback", 
						"Resync failed with error code: " + 
						transactionResponse.getErrorCode(),
						context);
			}
		} else {
			// Non-2xx response: pass the raw response back to the JavaScript layer.
			try {
				// The JavaScript layer receives the status, reason phrase, transaction id and the
				// body as plain text.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("httpStatusCode", status);
				jsonObject.put("httpDescription", response.getStatusLine().getReasonPhrase());
				jsonObject.put("tranId", tranId);
				InputStream is = getResponseContent(response, context);
				String content = IOUtility.getInputStreamAsString(is);
				IOUtility.safeClose(is);
				jsonObject.put("resultData", content);
				javaScriptInterface.sendWSRequestCB(jsonObject);
			} catch (Exception e) {
				Log.e("DeviceResyncTransactionCallback#invokeResyncCallback", "Error sending callback");
				e.printStackTrace();
			}
		}
	}

}
