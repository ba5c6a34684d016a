/*
 * Queues analytics events in a local SQLite table and uploads them in batches to a reporting web
 * service. trackEvent inserts each enabled event as a 'waiting' row. dispatch posts work to one
 * shared background HandlerThread, which probes connectivity, marks the waiting rows 'processing',
 * reads them and POSTs them with device identifiers. A 204 reply deletes the processing rows; any
 * other reply sleeps, counts down a retry budget and dispatches again, and an exhausted budget
 * returns the rows to 'waiting'. The rows' status, wsURL, retryCount and retryTime are instance
 * state shared by the caller and handler threads, and most methods synchronize on the singleton.
 */
package com.eldevex.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.eldevex.common.sdk.org.metova.android.util.net.HttpPost;
import com.eldevex.common.sdk.org.metova.mobile.util.io.IOUtility;
import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.service.WebServices;
import com.eldevex.core.service.database.PrivacyDatabaseHelper;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.transactions.AbstractCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Created only through getInstance, since the constructor is private.
 */
public class EldeVexAnalyticsUtil extends AbstractCallback {



	/**
	 * Created lazily by getInstance and reused afterwards, so the Context passed on the first call
	 * is the one kept for the life of the process.
	 */
	private static EldeVexAnalyticsUtil instance;				// this singleton
	/**
	 * Started on first use and never quit here, so all dispatch runs share one looper and execute
	 * one after another.
	 */
	private static HandlerThread handlerThread;						// the singleton handler thread for the dispatch
	private Context context;										// the android context 
	/**
	 * Static helper taken when the class loads; clearQueue and unMarkRows use it, while the other
	 * SQL paths fetch the helper from the application object.
	 */
	private static PrivacyDatabaseHelper pdbHelper = PrivacyDatabaseHelper.getInstance();	
	
	/**
	 * Constant tranId put into the error callback JSON and passed to processResponse.
	 */
	private static String PS_ANALYTICS_TRANID = "psAnalyticsTranId";
	
	//strings to hold information for ETS
	private String wsURL;
	/**
	 * Device identifiers are read once in the constructor and copied into every request body; only
	 * xid is re-read before each send.
	 */
	private String pin;
	private String imsi;
	private String mdn;
	private String os;
	private String app;
	private String manu;
	private String mod;
	private String xid;
	
	/**
	 * Selects the test hosts for both the report URL and the connectivity probe; it is false here,
	 * so the non-test hosts are used.
	 */
	private boolean test = false;
	
	//retry stats
	private int retryCount = 10;
	/**
	 * Delay in milliseconds before the next retry; processResponse sets it from retryCount, from
	 * 250 up to 2250.
	 */
	private int retryTime = 250;

	
	/**
	 * Resolves the report URL, reads the device identifiers, then makes sure the queue table
	 * exists. A failure while reading identifiers is only logged, so the fields after the failing
	 * call stay null.
	 */
	private EldeVexAnalyticsUtil(final Context context) 
	{
		wsURL = test ? "https://test.services.example/FO.Analytics/v2/report" : "https://services.example/FO.Analytics/v2/report";
		
		
		LogUtil.w("EldeVexAnalyticsUtil", "PSAnalytics URL: " + wsURL, context);
		
		this.context = context;
		try {
			this.pin  = InformationUtil.getDevicePinJSON(context).getString("HID");
			this.imsi = InformationUtil.getIMSI(context);
			this.mdn  = InformationUtil.getPhoneNumber(context);
			// os gets the prefix "psi" only when the "international" UX preference is the string
			// "true"; the platform number is appended in either case.
			this.os   = Text.equals(PreferenceService.getUXSharedPreference("international", context), "true") ? "psi" : "";
			this.os += InformationUtil.getPlatformNumber();
			this.app  = InformationUtil.getApplicationVersion(context);
			this.manu = InformationUtil.getDeviceManufacturer();
			this.mod  = InformationUtil.getDeviceName();
			this.xid  = PreferenceService.getRalnevanId(context);
			
			LogUtil.w("EldeVexAnalyticsUtil#init", "DevicePin: " + pin + ", IMSI: " +
																       imsi + ", MDN: " +
																       mdn + ", OS: " +
																       os + ", AppVer: " +
																       app + ", Manf: " +
																       manu + ", Model: " +
																       mod + ", Xid: " +
																       xid, context);
		} catch (Exception ex) {LogUtil.w("EldeVexAnalyticsUtil#Contructor", ex.toString(), context);}
		
		
		// Runs after context is assigned, because createDB reaches the application object through
		// that field.
		this.createDB();
	}
	
	
	/**
	 * Synchronized on the class so that concurrent first calls build only one instance; later
	 * calls ignore their context argument.
	 */
	public static synchronized EldeVexAnalyticsUtil getInstance(final Context context)
	{
		if(instance == null)
			instance = new EldeVexAnalyticsUtil(context);
		
		return instance;
	}
	
	
	/**
	 * Not synchronized itself; calls made through dispatch are serialized by the singleton's lock.
	 */
	public static HandlerThread getHandlerThreadInstance() {

		if( handlerThread == null )
		{
			handlerThread = new HandlerThread("PSAnalyticsHandlerThread");
			// Must run before dispatch calls getLooper, which returns null for a thread that has
			// not started.
			handlerThread.start();
		}

		return handlerThread;
	}
	
	
	/**
	 * IF NOT EXISTS lets this run on every construction without failing on an existing table. The
	 * status column holds 'waiting' or 'processing' through the dispatch cycle. A failure is only
	 * logged.
	 */
	private synchronized void createDB() {
		try {
			String sql = "CREATE TABLE IF NOT EXISTS PSAnalytics (id INTEGER PRIMARY KEY AUTOINCREMENT, val TEXT, status TEXT, ts TEXT, app TEXT, xid TEXT);";
			PrivacyDatabaseHelper pdh = ((EldeVexApplication) context.getApplicationContext()).getDatabaseHelper();
			
			LogUtil.d("EldeVexAnalyticsUtil#EldeVexAnalyticsUtil", pdh
					.executeSQL(context, sql).toString(), context);
		} catch (Exception e) {
			LogUtil.e("EldeVexAnalyticsUtil#Constructor",
					"Exception creating analytics DB!", context);
			e.printStackTrace();
		}
	}
	
	
	//Escapes single quotes for use inside an SQL string literal
	private static String escapeSql(final String value) {
		// Doubling the quotes turns it's into the literal 'it''s'. A null passes through and is
		// concatenated as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	
	@SuppressLint("SimpleDateFormat") 
	public synchronized void trackEvent(final String val, final JavaScriptInterface jsi) {
		
		// val must start with an event number followed by '|', so "12|home" gives event 12.
		// Without a bar, substring(0, -1) throws, and a non-numeric prefix throws
		// NumberFormatException. Both happen before the try block, so they reach the caller.
		int bar = val.indexOf('|');
		int event = Integer.parseInt(val.substring(0, bar));
		
		//Only Track events that are enabled
		if(MasterControl.PSAnalyticsSettings.isEnabled(event))
		{
			// Millisecond timestamp with no zone suffix; readers must take it as UTC.
			String format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			//Timestamps are in UTC
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String date = sdf.format(new Date());
			
			// Each row starts as 'waiting' so the next dispatch's update picks it up. xid is read
			// from preferences at insert time, while app is the value read in the constructor.
			String sql = "INSERT INTO PSAnalytics (val, status, ts, app, xid) VALUES ('" + escapeSql(val) + "', 'waiting', '" + date + "', '" + escapeSql(app) + "', '" + escapeSql(PreferenceService.getRalnevanId(context)) + "');";
			LogUtil.d("EldeVexAnalyticsUtil#trackEvent", "Tracking Event... Value: " + val, context);
			
	        try
	        {
	        	PrivacyDatabaseHelper pdh = ((EldeVexApplication) context.getApplicationContext()).getDatabaseHelper();
	        	JSONObject json = pdh.executeSQL(context, sql);
	        	// The insert result goes back to JavaScript only when a bridge is given; a null
	        	// jsi tracks silently.
	        	if(jsi != null) {
		        	jsi.trackPSAnalyticsCB(json);
	        	}
	        	
	        } catch( Exception e ) {
				LogUtil.e("EldeVexAnalyticsUtil#TrackEvent", "Exception tracking event!", context); 
				e.printStackTrace(); 
			}
		} else {
			LogUtil.d("EldeVexAnalyticsUtil#trackEvent", "Not Tracking Event... Value: " + val, context);
		}
	
	}
	
	
	
	/**
	 * Returns at once, and the network work runs later on the handler thread. Uploading is gated
	 * on isEnabled(0), the same check trackEvent makes for each event number.
	 */
	public synchronized void dispatch(final String URL, final JavaScriptInterface jsi) {
		
		//Only dispatch queue if feature is enabled
		if(MasterControl.PSAnalyticsSettings.isEnabled(0))
		{

	        HandlerThread handlerThread = getHandlerThreadInstance();
	        // A new Handler is built on each call, but all of them share the one looper, so posted
	        // runs execute in the order they were posted.
	        Handler threadHandler = new Handler( handlerThread.getLooper() );
	        
	        threadHandler.post( new Runnable(){
				public void run() {
			
					//Override default URL
					if( URL != null && URL.length() > 0 )
					{
						// A non-empty URL replaces wsURL for this dispatch and for all later ones,
						// because the field is never restored; retries pass wsURL back in, so they
						// keep the override.
						wsURL = URL;
					}
					
					// Any network type name that Text.isNull accepts counts as offline.
					if( !Text.isNull( WebServices.getActiveNetworkTypeName( context ) ) )
					{
						// The probe blocks for up to its 30 s timeouts, which happens here on the
						// handler thread rather than on the caller's thread.
						if(isConnectionValid()) 
						{
							// Waiting rows are marked 'processing' before the select. Events
							// tracked after that point stay 'waiting' for the next dispatch, and
							// the delete or unmark that follows the reply touches only this batch.
							JSONObject results = null;
							
							//Update table from waiting to processing
							updateTable();
							
					        //Select values from table
							results = selectFromTable();
				        	
				        	//Verify values are returned before sending the request
				        	if(results != null && results.optJSONArray("results").length() > 0) {
			
					        	//Send request
				        		sendRequest(results, context, jsi);
				        	}
					        
					        Log.i("Profile", "[timeLog] [EldeVexAnalyticsUtil#dispatch4] " + DateUtil.getLocalizedCurrentTime().toString());
			        	} else {
			        		LogUtil.w("EldeVexAnalyticsUtil#dispatch", "Connection not valid. Aborting dispatch", context);
			        	}
					} else {
						LogUtil.w("EldeVexAnalyticsUtil#dispatch", "No network connection. Aborting dispatch", context);
					}
				}});
		}
	}
	
	
	/**
	 * Runs the UPDATE through the application's database helper. A failure is only logged and
	 * dispatch still goes on to the select. Rows left 'processing' by an earlier failed send join
	 * this batch, because the select takes every 'processing' row.
	 */
	private synchronized void updateTable() {
		Log.i("Profile", "[timeLog] [EldeVexAnalyticsUtil#dispatch1] " + DateUtil.getLocalizedCurrentTime().toString());
        String sql = "UPDATE PSAnalytics SET status='processing' WHERE status='waiting';";
        
        try {
        	Log.i("Profile", "[timeLog] [EldeVexAnalyticsUtil#dispatch2] " + DateUtil.getLocalizedCurrentTime().toString());
        	//Update all rows from waiting to processing
        	PrivacyDatabaseHelper pdh = ((EldeVexApplication) context.getApplicationContext()).getDatabaseHelper();
        	LogUtil.d("EldeVexAnalyticsUtil#EldeVexAnalyticsUtil", pdh
					.executeSQL(context, sql).toString(), context);
        	
        } catch( Exception e ) {
        	LogUtil.e("EldeVexAnalyticsUtil#dispatch", "Exception dispatching, first try-catch!", context);
        	e.printStackTrace(); 
        }	

	}
	

	/**
	 * Returns the helper's result object, which must hold a "results" array of rows. An empty
	 * array, a missing array or any exception gives null, which dispatch treats as nothing to
	 * send.
	 */
	private synchronized JSONObject selectFromTable() {
		String sql = "SELECT id, val, ts, app, xid FROM PSAnalytics WHERE status='processing';";

        try {
        	JSONObject results = null;
        	PrivacyDatabaseHelper pdh = ((EldeVexApplication) context.getApplicationContext()).getDatabaseHelper();
        	
	        Log.i("Profile", "[timeLog] [EldeVexAnalyticsUtil#dispatch3] " + DateUtil.getLocalizedCurrentTime().toString());
	        
        	//Get RS for processing values
        	results = pdh.execSQLWithResult(sql, context);
        	
        	LogUtil.d("EldeVexAnalyticsUtil#EldeVexAnalyticsUtil", results.toString(), context);
        	
        	//Verify values are returned before sending the request
        	if(results.getJSONArray("results").length() < 1) {
        		LogUtil.w("EldeVexAnalyticsUtil#dispatch", "Event array empty, aborting dispatch", context);
        		results = null;
        	}
        	
        	return results;
        	
        } catch( Exception e ) {
        	LogUtil.e("EldeVexAnalyticsUtil#dispatch", "Exception dispatching, second try-catch!", context);
        	e.printStackTrace(); 
        	return null;
        }
		
	}
	
	
	//Creates a request json object and dispatches the information using a POST method
	private synchronized void sendRequest(final JSONObject jsonEts, final Context context, final JavaScriptInterface jsi) {
		
		JSONObject requestBody = new JSONObject();

	
        // A failure while filling the body is only logged, and the partly filled body is still
        // sent.
        try {
        			requestBody.put("pin",  pin);
        			requestBody.put("imsi", imsi);
        			requestBody.put("mdn",  mdn);
        			requestBody.put("os",   os);
        			requestBody.put("app", app);
        			requestBody.put("manu", manu);
        			requestBody.put("mod", mod);
        			// Re-reading the preference keeps the request and the field current with the
        			// latest value.
        			xid  = PreferenceService.getRalnevanId(context);
        			requestBody.put("xid", xid);
        			// ets is the array of selected rows, each carrying the id, val, ts, app and
        			// xid columns.
        			requestBody.put("ets", jsonEts.get("results"));
        			
        			LogUtil.d("EldeVexAnalytics#sendRequest", requestBody.toString(), context);
        			
        } catch (Exception e) { 
        			LogUtil.e("EldeVexAnalyticsUtil#sendRequest", "Exception sending request, first try-catch!", context);
        			e.printStackTrace(); 
        }
        
        // Shut down once the reply is read, or when the send fails.
        DefaultHttpClient client = null;
        try {
                		LogUtil.d("EldeVexAnalyticsUtil#sendRequest", "wsURL: " + wsURL + " requestBody: " + requestBody.toString(), context);
                		
                		// X-PSA-DIGEST is the SHA-1 of requestBody's text, so the body must not
                		// change between here and the setEntity call below. The headers reach the
                		// request as a JSON string handed to WebServices.addRequestHeaders.
                		String extraHeaders = "{ \"extraHeaders\": [{\"Name\": \"accept\", \"Value\": \"application/json\"}, {\"Name\": \"user-agent\", \"Value\": \"" + System.getProperty("http.agent") + "\"}, {\"Name\": \"X-PSA-DIGEST\", \"Value\": \"" + CryptoUtil.sha1HashIt(requestBody.toString()) + "\"}] }";
        				int requestTimeout = 3000;
        				
                		final HttpPost request = new HttpPost( wsURL, "application/json", requestBody.toString());
                		WebServices.addRequestHeaders( extraHeaders, request, context );
        				HttpParams httpParameters = new BasicHttpParams();
                    	// Only the socket read timeout is set, to 3000 ms; no connect timeout is
                    	// set here.
                    	HttpConnectionParams.setSoTimeout(httpParameters, requestTimeout);
                    	client = new DefaultHttpClient(httpParameters);
                    	request.setEntity(new StringEntity(requestBody.toString(), "UTF-8"));
        		
		            	final HttpResponse response = client.execute( request );

        			    // processResponse runs before the finally block shuts the client down, so
        			    // the response stream is read while the connection is still open.
        			    processResponse( response, PS_ANALYTICS_TRANID, request.getHeaders( "accept" ), jsi, context );
        		} catch( Exception e ) {
        			// A failed send is reported through sendHTTPRequestCB with httpStatusCode -1,
        			// while real replies go to dispatchPSAnalyticsCB. The rows stay 'processing'
        			// and are picked up by the next dispatch's select.
        			JSONObject errorJsonObject = new JSONObject();
        			LogUtil.e( "EldeVexAnalyticsUtil#sendDirectPostRequest", "Error attempting to send post request", context );
        			e.printStackTrace();
        			try {
        				
        				errorJsonObject.put( "tranId", PS_ANALYTICS_TRANID );
        				errorJsonObject.put( "httpStatusCode", -1 );
        				errorJsonObject.put( "exceptionText", e.getMessage() );
        				// jsi is not null-checked here; when it is null, the exception lands in
        				// the inner catch and only a log line is written.
        				jsi.sendHTTPRequestCB( errorJsonObject );
        				
        			} catch( Exception e1 ) {     			
        				LogUtil.e( "EldeVexAnalyticsUtil#sendDirectPostRequest", "Error processing direct post callback error. Nothing sent", context );
        				e1.printStackTrace();
        			}
        			
        		} finally {
        			if( client != null ) {
        				client.getConnectionManager().shutdown();
        			}
        		}

	}
	
	
	/**
	 * A 204 deletes the batch, and any other code counts as a failure and is retried. This runs on
	 * the handler thread, so the sleep blocks that thread. The recursive dispatch only posts a new
	 * run, which starts after this one returns and passes the enabled check and the connectivity
	 * probe again.
	 */
	private synchronized void processResponse(final HttpResponse response, final String tranId, final Header[] acceptHeaders, final JavaScriptInterface jsi, final Context context) {
		
		//Parsing response data
		int code = response.getStatusLine().getStatusCode();
		String phraseString = response.getStatusLine().getReasonPhrase();
	        
		//Info for js
		JSONObject json = new JSONObject();
		
		//Check if response code is 204
		if(code == HttpURLConnection.HTTP_NO_CONTENT) {
			//Delete processed rows
			clearQueue(context);
		} else {

			LogUtil.i( "EldeVexAnalyticsUtil#processResponse", "Code: " + code + " message: " + phraseString, context );
			
			//Log the response content type
			Header contentTypeHeader = response.getEntity().getContentType();
			// Starts empty so that a reply without a Content-Type header logs as empty.
			String contentType = "";
			if( contentTypeHeader != null ) {
				contentType = contentTypeHeader.getValue();
			}
			LogUtil.i( "EldeVexAnalyticsUtil#processResponse", "contentType: " + (( contentType == null ) ? "null." : contentType), context );
			
			//Resend request
			if(retryCount == 0) {
				LogUtil.w( "EldeVexAnalyticsUtil#processResponse", "Retries exceeded", context );
				retryCount = 10;
				unMarkRows();
			} else {
				switch(retryCount) {
					// The first retry keeps whatever retryTime already holds, 250 initially. After
					// that the delay runs 250, 500, and so on up to 2250 as the count falls from 9
					// to 1.
					case 10: break;
					case 9: retryTime = 250; break;
					case 8: retryTime = 500; break;
					case 7: retryTime = 750; break;
					case 6: retryTime = 1000; break;
					case 5: retryTime = 1250; break;
					case 4: retryTime = 1500; break;
					case 3: retryTime = 1750; break;
					case 2: retryTime = 2000; break;
					case 1: retryTime = 2250; break;
				}
				try {
					// The decrement and the retry happen only after the sleep returns. An
					// interrupted sleep skips both and leaves the rows 'processing'.
					Thread.sleep(retryTime);
					retryCount--;
					dispatch(wsURL, jsi);
				} catch (Exception e) {
					LogUtil.e( "EldeVexAnalyticsUtil#sendRequest", "Error sleeping for " + retryTime + "ms. " + e.toString(), context );
				}
			}
		}
		

		// The callback is sent for every status, including attempts that have just scheduled a
		// retry, so JavaScript gets one callback per attempt.
		try {
	        json.put( "httpStatusCode", code );
	        json.put( "httpDescription", phraseString );
	        
	        //If code is 204 do not process content
	        if(code != HttpURLConnection.HTTP_NO_CONTENT) {
	        
	        	InputStream responseInputStream = getResponseContent(response, context);
	        	// Parsing follows the request's own accept header, not the reply's content type.
	        	// With "application/json" the body must parse as JSON, or the catch below reports
	        	// exceptionText instead.
	        	String acceptHeader = getAcceptHeaderValue(acceptHeaders);
		    	String responseString = IOUtility.getInputStreamAsString(responseInputStream);
		    	
		    	IOUtility.safeClose(responseInputStream);
		    	
		    	if(Text.equals("application/json", acceptHeader)) {
		    		json.put("resultData", new JSONObject(responseString));
		    	} else {
		    		json.put("resultData", responseString);
		    	}
	        }
	        if(jsi != null) {
	        	jsi.dispatchPSAnalyticsCB(json);
	        }
        } catch (Exception e) { 
        	LogUtil.e( "EldeVexAnalyticsUtil", "Error processing direct web call callback JSON", context );
        	e.printStackTrace(); 
         	try {
         		// The error callback still carries the status code and description that were put
         		// before the failure.
         		json.put( "exceptionText", e.getMessage() );
         		if(jsi != null) {
		        	jsi.dispatchPSAnalyticsCB(json);
		        }
         	} catch( Exception e1 ) {     			
         		LogUtil.e( "EldeVexAnalyticsUtil", "Error processing direct web call callback error JSON. Nothing sent", context );
         		e1.printStackTrace();
         	}
        }
	}
	
	
	/**
	 * Uses the static pdbHelper rather than the application's helper. The finally block resets
	 * retryCount even when the delete fails, which leaves the rows 'processing' with a fresh retry
	 * budget.
	 */
	private synchronized void clearQueue( final Context context )
	{
		String sql = "DELETE FROM PSAnalytics WHERE status='processing';";

        try {
        	
        	//Clearing complete rows
        	LogUtil.i("EldeVexAnalyticsUtil#EldeVexAnalyticsUtil", pdbHelper
					.executeSQL(context, sql).toString(), context);
        } catch( Exception e ) {
        	//If exceptions occurs, delete failed
        	LogUtil.e("EldeVexAnalyticsUtil#sendRequest", "Exception clearing queue!", context);
			e.printStackTrace();
        } finally {
        	//Reset retryCount
            retryCount = 10;
        }
	}
	
	
    /**
     * Only an exact 204 counts as online. Redirects are not followed, so a 3xx or a 200 page from
     * an intermediate portal returns false.
     */
    private boolean isConnectionValid() {

    	// The probe URL is its own, so wsURL keeps the report URL.
        String mWalledGardenUrl = test ? "https://test.services.example/FO.Generate204/204" : "https://services.example/FO.Generate204/204";
        int WALLED_GARDEN_SOCKET_TIMEOUT_MS = 30000;
        
        HttpURLConnection urlConnection = null;
        
        try {
            URL url = new URL( mWalledGardenUrl );
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects( false );
            urlConnection.setConnectTimeout( WALLED_GARDEN_SOCKET_TIMEOUT_MS );
            urlConnection.setReadTimeout( WALLED_GARDEN_SOCKET_TIMEOUT_MS );
            urlConnection.setUseCaches( false );
            // Sends the request; for statuses of 400 and up this throws IOException, which also
            // ends in false.
            urlConnection.getInputStream();

            int status = urlConnection.getResponseCode();
            return status == HttpURLConnection.HTTP_NO_CONTENT;
        } catch (IOException e) {
        	LogUtil.w( "EldeVexAnalyticsUtil#isConnectionValid", "Error validating connection: " + e.toString(), context );
        } finally {
            if( urlConnection != null ) {
                urlConnection.disconnect();
            }
        }
        return false;
    }
    
    
    /**
     * Takes the last accept header when several are set, and an empty string when there are none.
     */
    private String getAcceptHeaderValue( final Header[] acceptHeaders ) {
		return acceptHeaders == null || acceptHeaders.length == 0 ? "" : acceptHeaders[acceptHeaders.length - 1].getValue();
	}
    
    
    /**
     * Returns the batch to 'waiting' so that the next dispatch marks it and sends it again; a
     * failure is only logged.
     */
    private synchronized void unMarkRows()
	{
		String sql = "UPDATE PSAnalytics SET status='waiting' WHERE status='processing';";
		
        try {
        	//Retries exceeded, return rows to waiting
        	LogUtil.i("EldeVexAnalyticsUtil#EldeVexAnalyticsUtil", pdbHelper
					.execSQLWithResult(sql, context).toString(), context);
        } catch( Exception e ) {
        	LogUtil.e("EldeVexAnalyticsUtil#deploy", "Exception unmarking rows!", context); 
        	e.printStackTrace(); 
        }
	}

}
