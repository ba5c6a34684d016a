/*
 * Exercises the handling of deviceResync replies and transaction status inquiries against the HTTP
 * back end started by HostTestRunner. It checks what reaches the page's sendWSRequestCB callback.
 * Each test gets a reply, either posted to the back end or built by hand, and passes it to
 * DeviceResyncTransactionCallback or calls WebServices.invokeTransactionStatusRequest with its own
 * transaction id. It then waits for the callback carrying that id, so tests cannot pick up each
 * other's results. setUp takes the application and its JavaScriptInterface, and tearDown stops the
 * back end after every test.
 */
package com.eldevex.core.service;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldevex.backend.BackEndStandIn;
import com.eldevex.common.sdk.org.metova.android.util.net.HttpPost;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.JavaScriptInterface;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class DeviceResyncTransactionCallbackTest
{
	private EldeVexApplication app;
	private JavaScriptInterface page;
	private BackEndStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		app = (EldeVexApplication) RuntimeEnvironment.getApplication();
		page = app.getJavaScriptInterface();
		standIn = HostTestRunner.backEnd();
	}

	@After
	public void tearDown()
	{
		standIn.stop();
	}

	@Test
	public void resyncReplySchedulesInquiryThatIsAskedUntilSuccess() throws Exception
	{
		// The body carries a devicePin, so the back end accepts it and the reply holds a
		// requestId. awaitPageCallback waits for the t-ok call, which arrives only once the
		// follow-up work scheduled by the callback has finished. That call must report
		// transactionStatus 3 with HTTP 200.
		new DeviceResyncTransactionCallback().invokeResyncCallback(resync("{\"devicePin\":\"p1\"}"), "old", 30, page, app, "t-ok");

		JSONObject result = HostTestRunner.awaitPageCallback("sendWSRequestCB", "t-ok");
		assertEquals(3, result.getInt("transactionStatus"));
		assertEquals(200, result.getInt("httpStatusCode"));
	}

	@Test
	public void inquiryEndsWhenAttemptsRunOutOrTheIdIsUnknown() throws Exception
	{
		// The requestId comes from a real deviceResync reply, so the inquiry asks about an id the
		// back end knows. With 0 attempts allowed, it ends at once with transactionStatus 1 and
		// the attempts message.
		String requestId = new JSONObject(EntityUtils.toString(resync("{\"devicePin\":\"p2\"}").getEntity())).getString("requestId");
		WebServices.invokeTransactionStatusRequest(requestId, 0, "false", "false", page, app, "t-out");
		JSONObject result = HostTestRunner.awaitPageCallback("sendWSRequestCB", "t-out");
		assertEquals(1, result.getInt("transactionStatus"));
		assertEquals("Number of attempts reached for this transaction", result.getString("exceptionText"));

		// An id the back end never issued ends with transactionStatus 2, even though 5 attempts
		// are allowed.
		WebServices.invokeTransactionStatusRequest("never-issued", 5, "false", "false", page, app, "t-unknown");
		assertEquals(2, HostTestRunner.awaitPageCallback("sendWSRequestCB", "t-unknown").getInt("transactionStatus"));
	}

	@Test
	public void failedRequestsReachThePage() throws Exception
	{
		// An empty JSON object has no devicePin, so the back end answers 400 with that text. The
		// page receives the status and the text as resultData.
		new DeviceResyncTransactionCallback().invokeResyncCallback(resync("{}"), "old", 3, page, app, "t-400");
		JSONObject result = HostTestRunner.awaitPageCallback("sendWSRequestCB", "t-400");
		assertEquals(400, result.getInt("httpStatusCode"));
		assertEquals("devicePin missing", result.getString("resultData"));

		// A 2xx reply that is not JSON reaches the page too; nothing is scheduled.
		BasicHttpResponse garbled = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "OK"));
		garbled.setEntity(new StringEntity("<html>proxy</html>"));
		new DeviceResyncTransactionCallback().invokeResyncCallback(garbled, "old", 3, page, app, "t-garbled");
		result = HostTestRunner.awaitPageCallback("sendWSRequestCB", "t-garbled");
		assertEquals(200, result.getInt("httpStatusCode"));
		assertTrue(result.has("exceptionText"));
		
		// With the back end stopped, the inquiry cannot connect, and the page sees httpStatusCode
		// -1 together with an exceptionText.
		standIn.stop();
		WebServices.invokeTransactionStatusRequest("any", 3, "false", "false", page, app, "t-down");
		result = HostTestRunner.awaitPageCallback("sendWSRequestCB", "t-down");
		assertEquals(-1, result.getInt("httpStatusCode"));
		assertTrue(result.has("exceptionText"));
	}

	/**
	 * Posts the body as JSON to the back end's deviceResync path and returns the raw reply. Its
	 * entity is then read once, either by the callback or by the test itself.
	 */
	private HttpResponse resync(String body) throws Exception
	{
		return new DefaultHttpClient().execute(new HttpPost(standIn.getUrl() + "deviceResync", "application/json", body));
	}
}
