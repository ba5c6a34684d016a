/*
 * Checks ToastUtil's toasts through Robolectric's ShadowToast and ShadowWebView. A caller-id toast
 * carries plain text in R.id.toastText. A rich toast loads HTML into a shared WebView, either
 * directly or from a file, with its vertical position picked by 1, 2 or 3. A template toast loads
 * the URL stored under CALLER_ID_TOAST_TEMPLATE.
 */
package com.eldevex.core.util;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevex.core.R;
import com.eldevex.core.service.preference.Preferences;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(HostTestRunner.class)
public class ToastUtilTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void callerIdToastIsShownThreeTimesWithItsText()
	{
		// One call shows three toasts, all with the same text; the last one shown is inspected.
		ToastUtil.showCidToast("Jane 555", app, 1);
		assertEquals(3, ShadowToast.shownToastCount());
		View view = ShadowToast.getLatestToast().getView();
		assertEquals("Jane 555", ((TextView) view.findViewById(R.id.toastText)).getText().toString());
	}

	@Test
	public void richToastsFromHtmlAndFile() throws Exception
	{
		int[] gravities = {Gravity.TOP, Gravity.CENTER, Gravity.BOTTOM};
		// Position g maps to gravities[g - 1]: 1 is TOP, 2 is CENTER, 3 is BOTTOM, each combined
		// with CENTER_HORIZONTAL.
		for (int g = 1; g <= 3; g++)
		{
			ToastUtil.showRichToast(app, "<b>" + g + "</b>", g);
			Toast toast = ShadowToast.getLatestToast();
			assertEquals(gravities[g - 1] | Gravity.CENTER_HORIZONTAL, toast.getGravity());
			// prepareToast hands back the same WebView on every call, and its parent is the view
			// of the toast just shown. That is why loaded() can read what the last toast loaded.
			assertSame(ToastUtil.prepareToast(app).getParent(), toast.getView());
			assertEquals("<b>" + g + "</b>", loaded().data);
		}
		assertEquals("file://" + app.getFilesDir().getPath() + "/uiAssets/", loaded().baseUrl);

		File file = new File(app.getFilesDir(), "toast.html");
		FileWriter writer = new FileWriter(file);
		writer.write("<p>a</p>\n<p>b</p>\n");
		writer.close();
		ToastUtil.showRichToastFromFile(app, file.getPath(), 3);
		// The file's lines are joined with "\n" and the final newline is dropped:
		// "<p>a</p>\n<p>b</p>\n" loads as "<p>a</p>\n<p>b</p>".
		assertEquals("<p>a</p>\n<p>b</p>", loaded().data);

		ToastUtil.showRichToastFromFile(app, file.getPath() + ".missing", 1);
		// A missing file still shows a toast, with empty HTML.
		assertEquals("", loaded().data);
		// 5 = 3 rich toasts + 2 file toasts, which shows that each rich toast is shown once,
		// unlike the caller-id toast.
		assertEquals(5, ShadowToast.shownToastCount());
	}

	@Test
	public void templateToastLoadsTheStoredTemplate()
	{
		app.getSharedPreferences(Preferences.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(Preferences.CALLER_ID_TOAST_TEMPLATE, "file:///data/cid.html").commit();
		new ToastUtil().showCallerIdToast(app);
		WebView webView = (WebView) ShadowToast.getLatestToast().getView().findViewById(R.id.CID_Toast_WebView);
		// The stored template is opened as a URL with loadUrl, not passed in as HTML data.
		assertEquals("file:///data/cid.html", shadowOf(webView).getLastLoadedUrl());
	}

	/**
	 * Reads the last loadDataWithBaseURL call on the shared toast WebView.
	 */
	private ShadowWebView.LoadDataWithBaseURL loaded()
	{
		return shadowOf(ToastUtil.prepareToast(app)).getLastLoadDataWithBaseURL();
	}
}
