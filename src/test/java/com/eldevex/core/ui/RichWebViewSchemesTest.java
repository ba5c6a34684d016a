/*
 * Checks how OverlayRichWebView handles links and which file access settings RichWebView and the
 * bridge WebView use. Overlay links with ps and pss schemes, in any letter case, become http and
 * https. Every link except a file URL opens through an ACTION_VIEW intent in a new task, and the
 * view itself does not load it.
 */
package com.eldevex.core.ui;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.callerid.OverlayRichWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class RichWebViewSchemesTest
{
	@Test
	public void overlayLinksOpenOutsideWithPsSchemesMapped()
	{
		Application app = RuntimeEnvironment.getApplication();
		OverlayRichWebView view = new OverlayRichWebView(app);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Each pair holds a clicked link and the data string of the intent it starts. Only the
		// scheme is rewritten, whatever its case, and an https link passes through unchanged.
		String[][] links = {{"ps://a.example/x?y=1", "http://a.example/x?y=1"}, {"PSS://a.example/", "https://a.example/"},
				{"https://b.example/", "https://b.example/"}};
		for (String[] link : links)
		{
			assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(link[1], started.getDataString());
			// The intent is started from the application context, so it must carry
			// FLAG_ACTIVITY_NEW_TASK.
			assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
		// A file URL is left to the WebView itself, and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/a.html"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
	
	@Test
	public void filePagesKeepToTheirOrigin()
	{
		RichWebView view = new RichWebView(RuntimeEnvironment.getApplication());
		// Pages loaded from files may neither read other file URLs nor reach other origins, and
		// the bridge WebView keeps the universal-access setting off too.
		assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
		WebView bridge = ((EldeVexApplication) RuntimeEnvironment.getApplication()).getJavaScriptInterface().getParentWebView();
		assertFalse(bridge.getSettings().getAllowUniversalAccessFromFileURLs());
	}
}
