/*
 * Calls the bridge's sendHTTPRequest against a BackEndStandIn that is started before each test and
 * stopped after it. Each test reads the result from the JavaScript callback loaded into the bridge
 * WebView, matched by the tranId the request carries. The Accept header decides the shape of the
 * reply. JSON arrives parsed in resultData, HTML arrives as escaped text, and plain text arrives
 * unchanged. An image is saved under the ad cache and answered with a download callback.
 */
package com.eldevex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eldevex.backend.BackEndStandIn;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class SendHTTPRequestTest
{
	private JavaScriptInterface page;
	private BackEndStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		page = ((EldeVexApplication) RuntimeEnvironment.getApplication()).getJavaScriptInterface();
		standIn = HostTestRunner.backEnd();
	}

	@After
	public void tearDown()
	{
		standIn.stop();
	}

	@Test
	public void replyReachesThePageByAcceptHeader() throws Exception
	{
		get("files/data.json", "application/json", "t-json");
		JSONObject result = HostTestRunner.awaitPageCallback("sendHTTPRequestCB", "t-json");
		assertEquals(200, result.getInt("httpStatusCode"));
		assertEquals("hello", result.getJSONObject("resultData").getString("greeting"));

		get("files/page.html", "text/html", "t-html");
		// HTML arrives as text with its markup turned into entities.
		assertEquals("&lt;p&gt;Tom &amp; Jerry&lt;/p&gt;", HostTestRunner.awaitPageCallback("sendHTTPRequestCB", "t-html").getString("resultData"));

		get("files/note.txt", "text/plain", "t-text");
		assertEquals("a plain note", HostTestRunner.awaitPageCallback("sendHTTPRequestCB", "t-text").getString("resultData"));
	}

	@Test
	public void imageIsSavedToTheAdCache() throws Exception
	{
		byte[] png;
		// Reads the expected bytes straight from the server, bypassing the app.
		try (InputStream in = new URL(standIn.getUrl() + "files/ads/banner.png").openStream())
		{
			png = in.readAllBytes();
		}
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "uiAssets/adCache/banner.png");

		get("files/ads/banner.png", "image/png", "t-image");
		// The download callback is matched by the file name, not by the tranId.
		JSONObject result = HostTestRunner.awaitPageCallback("sendRequestFileDownloadCB", "banner");
		assertEquals(true, result.getBoolean("success"));
		assertEquals(".png", result.getString("extension"));
		assertArrayEquals(png, Files.readAllBytes(saved.toPath()));

		assertTrue(saved.delete());
		// Blanking the view lets a later callback, if any, show up in the final check.
		page.getParentWebView().loadUrl("about:blank");
		get("files/ads/banner.png", "image/png", "getNewAdNative");
		long deadline = System.currentTimeMillis() + 10000;
		// Waits until the file reaches full size, up to 10 s.
		while (saved.length() < png.length && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(20);
		}
		// no callback once the request's thread is done
		assertTrue(HostTestRunner.awaitAppIdle());
		// Any callback posted by the finished request would load here, so the blank URL proves
		// none was sent for this tranId.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
		assertEquals("about:blank", shadowOf(page.getParentWebView()).getLastLoadedUrl());
	}

	@Test
	public void unreachableHostSendsMinusOne() throws Exception
	{
		int port;
		// Binding to port 0 gets a free local port. The socket closes before the request, so
		// nothing is listening there.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = socket.getLocalPort();
		}
		page.sendHTTPRequest("http://127.0.0.1:" + port + "/files/data.json", "GET", "", headers("application/json"), "t-down", 5000);
		JSONObject result = HostTestRunner.awaitPageCallback("sendHTTPRequestCB", "t-down");
		// A failed connection reports status -1 along with the exception text.
		assertEquals(-1, result.getInt("httpStatusCode"));
		assertTrue(result.has("exceptionText"));
	}

	private void get(String path, String accept, String tranId)
	{
		page.sendHTTPRequest(standIn.getUrl() + path, "GET", "", headers(accept), tranId, 5000);
	}

	private static String headers(String accept)
	{
		// The accept value is pasted into the JSON without escaping.
		return "{\"extraHeaders\":[{\"Name\":\"Accept\",\"Value\":\"" + accept + "\"}]}";
	}
}
