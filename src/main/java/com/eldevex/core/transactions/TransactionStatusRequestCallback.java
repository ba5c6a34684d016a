/*
 * Handles the HTTP response to a transaction status inquiry and reports to the page through
 * JavaScriptInterface.sendWSRequestCB. A non-2xx response is sent straight back with its raw body.
 * A 2xx body is parsed into a TransactionResponse, and its status chooses the next step. A pending
 * status sleeps, then issues another inquiry through WebServices with one fewer attempt, whose
 * response returns here, so polling loops until a final status arrives or the count drops below
 * zero.
 */
package com.eldevex.core.transactions;

import android.content.Context;

import com.eldevex.common.model.BlockInfo;
import com.eldevex.common.model.LookupInfo;
import com.eldevex.common.model.TransactionResponse;
import com.eldevex.common.sdk.org.metova.mobile.util.io.IOUtility;
import com.eldevex.common.service.json.ResponseParser;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.service.WebServices;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class TransactionStatusRequestCallback extends AbstractCallback {
	
	public void invokeTransactionStatusRequestCallback(HttpResponse httpResponse,
													   String transactionStatusRequestId,
													   int numberOfCheckStatusAttempts,
													   String isCallerId,
													   String callId,
													   JavaScriptInterface jsInterface,
													   Context context,
													   String transactionId) {

		// The parser fills these holders in place. Only transactionResponse is read afterwards,
		// and its status drives the branch below.
		TransactionResponse transactionResponse = new TransactionResponse();
		LookupInfo lookupInfo = new LookupInfo();
		BlockInfo blockInfo = new BlockInfo();
		ResponseParser parser = new ResponseParser();
		InputStream stream = getResponseContent(httpResponse, context);
		// Starts empty so that, if parsing throws, the later branches still send a valid object,
		// possibly without the HTTP fields.
		JSONObject resultJson = new JSONObject();

		int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
		try {
			// Any status from 200 to 299 is parsed; anything else, for example 404 or 500, takes
			// the else branch.
			if (httpStatusCode >= HttpStatus.SC_OK && httpStatusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
				resultJson = parser.parseStatusInquiryResponse(stream, transactionResponse, blockInfo, lookupInfo, null, "");
				resultJson.put("httpStatusCode", httpStatusCode);
				resultJson.put("httpDescription", httpResponse.getStatusLine().getReasonPhrase());
				resultJson.put("tranId", transactionId);
				IOUtility.safeClose(stream);
			} else {
				resultJson.put("httpStatusCode", httpStatusCode);
				resultJson.put("httpDescription", httpResponse.getStatusLine().getReasonPhrase());
				resultJson.put("tranId", transactionId);
				// The body is fetched again and read whole as text into resultData, so the page
				// sees the server's raw error body.
				stream = getResponseContent(httpResponse, context);
				String resultData = IOUtility.getInputStreamAsString(stream);
				IOUtility.safeClose(stream);
				resultJson.put("resultData", resultData);
				jsInterface.sendWSRequestCB(resultJson);

				// Returning skips the status dispatch, since no TransactionResponse was parsed for
				// this response.
				return;
			}
		} catch (Throwable t) {
			// Catching Throwable means any parse or JSON failure falls through to the status
			// checks below, using whatever status transactionResponse holds at that point.
			LogUtil.e("TransactionStatusRequestCallback#invokeTransactionStatusRequestCallback", 
					  "Error parsing response or creating callback JSON: ", 
					  context);
			t.printStackTrace();
			IOUtility.safeClose(stream);
		}
		
		if (transactionResponse.getTransactionStatus() == 0) {
			/*
			 * If we received this call back, the transaction status
			 * should not be 0.
			 */
			LogUtil.e("TransactionStatusRequestCallback#invokeTransactionStatusRequestCallback", 
					  "This transaction should not have been given at this stage. " +
					  "Transaction Status:  " + transactionResponse.getTransactionStatus(), 
					  context);

			jsInterface.sendWSRequestCB(resultJson);
		} else if (transactionResponse.getTransactionStatus() == 1) {
			/*
			 * If status is 1 (pending), then we continue checking the status while
			 * numberOfCheckStatusAttempts has not expired
			 */
			if (numberOfCheckStatusAttempts < 0) {
				// The test is below zero, not zero. A response handled with 2 triggers inquiries
				// carrying 1, 0 and -1, and only the response to the -1 inquiry stops polling
				// here.
				try {
					resultJson.put("exceptionText", "Number of attempts reached for this transaction");
					jsInterface.sendWSRequestCB(resultJson);
					LogUtil.i("TransactionStatusRequestCallback#invokeTransactionStatusRequestCallback", 
							  "Number of attempts for transaction reached", 
							  context);
					return;
				} catch(Exception e) {
					LogUtil.e("TransactionStatusRequestCallback#invokeTransactionStatusRequestCallback", 
							  "Error creating error callback JSON", 
							  context);
					e.printStackTrace();
				}
			} else {
				/*
				 * The wait interval is given by the server in the status response.
				 */
				int waitInterval = Integer.parseInt(transactionResponse.getWaitInterval());
				// The value goes to Thread.sleep, so it is in milliseconds. For example, "1500"
				// delays the next inquiry by 1.5 s and blocks the thread running this callback
				// meanwhile.
				LogUtil.i("TransactionStatusRequestCallback#invokeTransactionStatusRequestCallback", 
						  "The transaction is still pending. Sleeping web request thread for " + waitInterval + "ms", 
						  context);
				
				try {
					// Sleep for the given wait interval
					Thread.sleep(waitInterval);
					/* 
					 * Invoke another transaction status request with one decremented 
					 * numberOfCheckStatusAttempts 
					 */
					int remainingAttempts = 
							numberOfCheckStatusAttempts - 1;

					// The next inquiry uses the request id carried in this response plus the same
					// call and transaction details. Its response comes back through this method.
					WebServices.invokeTransactionStatusRequest(
							transactionResponse.getRequestId(),
							remainingAttempts,
							isCallerId,
							callId,
							jsInterface,
							context,
							transactionId);
					// No callback is sent for this pending response; the page hears only from a
					// later inquiry.
					return;
				} catch (Throwable t) {
					LogUtil.e("TransactionStatusRequestCallback#invokeTransactionStatusRequestCallback",
						"Unable to sleep thread while waiting to send transaction status inquiry", context);
					t.printStackTrace();
					// The page still gets an answer for the pending transaction.
					try {
						// exceptionText carries the interruption or request error message
						// alongside whatever status fields were parsed.
						resultJson.put("exceptionText", t.getMessage());
						jsInterface.sendWSRequestCB(resultJson);
					} catch(Exception e) {
						LogUtil.e("TransactionStatusRequestCallback#invokeTransactionStatusRequestCallback", 
								  "Error creating error callback JSON", 
								  context);
						e.printStackTrace();
					}
				}
					
					}
				} else if (transactionResponse.getTransactionStatus() == 2) {
					/* 
					 * For failed transactions, the parsed response is sent back to the JavaScript side
					 */
					jsInterface.sendWSRequestCB(resultJson);
					LogUtil.i("TransactionStatusRequestCallback#invokeTransactionStatusRequestCallback", 
							  "Failed transaction", 
							  context);
		} else if (transactionResponse.getTransactionStatus() == 3) {
			/* 
			 * For successful transactions, the parsed response is sent back to the JavaScript side
			 */
			jsInterface.sendWSRequestCB(resultJson);
			LogUtil.i("TransactionStatusRequestCallback#invokeTransactionStatusRequestCallback", 
					  "Successful transaction", 
					  context);
		} else {
			// Unknown status values are only logged, so the page receives no callback for them.
			LogUtil.i("TransactionStatusRequestCallback#invokeTransactionStatusRequestCallback", 
					  "Invalid transaction status: " + transactionResponse.getTransactionStatus(), 
					  context);
		}
	}
}
