package com.eldevex.core.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.eldevex.common.sdk.org.metova.mobile.util.io.IOUtility;
import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.transactions.AbstractCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Handles responses from outside hosts: images are saved to disk and every other content type goes
 * back to the JavaScript layer as JSON.
 */
public class DirectWebcallCallback extends AbstractCallback {
	
	/**
	 * Process the response from a HTTP Request that is NOT hitting PrivacyStars servers.
	 * @param response - HttpResponse object of the request
	 * @param tranID - the transaction id
	 * @param acceptHeaders - the request's Accept headers
	 * @param javaScriptInterface - interface used for callbacks
	 * @param context
	 */
	public void processResponse(final HttpResponse response,
								final String tranID, 
								final Header[] acceptHeaders, 
								final JavaScriptInterface javaScriptInterface,
								final Context context) {
		
		int status = response.getStatusLine().getStatusCode();
		String phraseString = response.getStatusLine().getReasonPhrase();
		JSONObject jsonObject = new JSONObject();
		
		//Handle response based on contentType; a reply with no body (204) has none
		Header contentType = response.getEntity() == null ? null : response.getEntity().getContentType();
		String contentTypeValue = "";
		if(null != contentType) {
			contentTypeValue = contentType.getValue();
		}
		
		LogUtil.i("DirectWebcallCallback#processResponse", 
				"contentType: " + (contentTypeValue == null ? "null." : contentTypeValue), 
				context);
		InputStream is = null;
		try {
			//Set general response info from server
			jsonObject.put("httpStatusCode", status);
			jsonObject.put("httpDescription", phraseString);
			
			//------ Set general DWC callback info ------
			jsonObject.put("tranId", tranID);
			
			is = getResponseContent(response, context);
			String acceptType = getAcceptHeaderValue(acceptHeaders);
			// The image branch closes the stream and sends its own download callback, so no HTTP
			// callback is sent for it.
			if(Text.containsIgnoreCase(contentTypeValue, "image")) {
				handleImageRequest(response, tranID, is, contentTypeValue, javaScriptInterface);
				return;
			} else {
				String responseAsString = IOUtility.getInputStreamAsString(is);
				IOUtility.safeClose(is);
				// Only an exact "application/json" Accept value parses the body; a body that is
				// not valid JSON throws and ends in the error callback.
				if (Text.equals("application/json", acceptType)) {						
					jsonObject.put("resultData",  new JSONObject(responseAsString));
				} else if(Text.containsIgnoreCase(acceptType, "html")) {
					// An HTML body goes back entity-encoded, so it arrives as text rather than
					// markup.
					jsonObject.put("resultData",  TextUtils.htmlEncode(responseAsString));
				} else {
					jsonObject.put("resultData",  responseAsString);
				}
				javaScriptInterface.sendHTTPRequestCB(jsonObject);
			}
		} catch (Exception e) {
			LogUtil.e("DirectWebcallCallback", 
					"Error processing direct web call callback JSON", 
					context);
			e.printStackTrace();
			// The error callback reuses the JSON object, so it keeps any fields set before the
			// failure, plus the exception text.
			try{
				jsonObject.put("exceptionText", e.getMessage());
				javaScriptInterface.sendHTTPRequestCB(jsonObject);
			} catch (Exception ex) {
				LogUtil.e("DirectWebcallCallback", 
						"Error processing direct web call callback error JSON. Nothing sent", 
						context);
				ex.printStackTrace();
			}
		} finally {
			IOUtility.safeClose(is);
		}
	}
	
	private void handleImageRequest(HttpResponse response, String tranId, InputStream is, String contentType, JavaScriptInterface javaScriptInterface) {
		//Get extension from content type
		String extension = "";
		// The extension comes from the content type, for example "image/png" gives ".png"; an
		// unrecognised image type gets no extension.
		if(contentType.contains("jpg")) {
			extension = ".jpg";
		} else if(contentType.contains("jpeg")) {
			extension = ".jpeg";
		} else if(contentType.contains("png")) {
			extension = ".png";
		} else if(contentType.contains("gif")) {
			extension = ".gif";
		}
		
		//Get the file name from the response header, or fall back to the current time
		String hashedFileName = "";
  		Header fileNameHeader = response.getFirstHeader("fileName");
  		
  		if(fileNameHeader == null) {
  			// Without a fileName header the name is the current time in milliseconds.
  			hashedFileName = ""  + System.currentTimeMillis();
  		} else {
  			hashedFileName = fileNameHeader.getValue();
  			if(hashedFileName.startsWith("name_")) {//strip the "name_" prefix
  				// For example "name_abc" becomes "abc".
  				hashedFileName = hashedFileName.substring(5);
  			}
  			//keep only the last path segment so the file stays inside the cache directory
  			hashedFileName = new File(hashedFileName).getName();
  		}
  		
  		FileOutputStream fileStream = null;
		try {
			String path = EldeVexApplication.getContext().getFilesDir().getPath() + "/uiAssets/adCache/";
	  		File directory = new File(path);
	  		if(!directory.exists()) {
	  			directory.mkdirs();
	  		}
	  		
	  		File adFile = new File(directory, hashedFileName + extension);
			fileStream = new FileOutputStream(adFile);
			byte[] buffer = new byte[4096];
			int length;
			// The body is copied in 4 KB chunks until the end of the stream.
			while((length = is.read(buffer)) != -1) {
				fileStream.write(buffer, 0, length);
			}
			IOUtility.safeClose(is);
			IOUtility.safeClose(fileStream);
			
			//No download callback for native ad requests
			if(!Text.equals("getNewAdNative", tranId)) {
				javaScriptInterface.sendRequestFileDownloadCB(true, hashedFileName, extension);
			}
		} catch (IOException ioe) {
			Log.e("DirectWebcallCallback#handleImageRequest", 
					"Error saving image file to disk.");
			// The failure callback passes an empty extension.
			javaScriptInterface.sendRequestFileDownloadCB(false, hashedFileName, "");
			ioe.printStackTrace();
		} finally {
			IOUtility.safeClose(is);
			IOUtility.safeClose(fileStream);
		}
	}
	
	
	/**
	 * Only the last Accept header is used; no headers give an empty string, which matches none of
	 * the content branches.
	 */
	private String getAcceptHeaderValue(final Header[] acceptHeaders) {
		if (acceptHeaders == null || acceptHeaders.length == 0) {
			return "";
		} else {
			Header lastHeader = acceptHeaders[acceptHeaders.length - 1];
			return lastHeader.getValue();			
		}
	}
}
