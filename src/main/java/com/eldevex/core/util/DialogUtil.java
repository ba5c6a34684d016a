/*
 * Both public factories build a RichWebView, start its load, and hand it to createRichDialog. That
 * method dismisses any previous rich dialog and records the new one in static fields. sendBackHtml
 * records which factory built the current dialog and is reset on every dismiss, so
 * shouldSendBackHtml answers only for the current dialog. The returned dialog is not shown, so the
 * caller must call show(). The static state is unsynchronized, so these calls belong on the UI
 * thread.
 */
package com.eldevex.core.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldevex.common.util.LogUtil;
import com.eldevex.core.ui.RichWebView;

/**
 * Rich dialogs: a dialog holding a RichWebView, built from HTML or from a URL. One rich dialog
 * is current at a time.
 */
public class DialogUtil
{
	private static Dialog richDialog;
	/**
	 * True while the current rich dialog is one loaded from a URL, whose script runs once its
	 * page has finished loading.
	 */
	private static boolean sendBackHtml = false;
	
	/**
	 * Dialog with the given HTML, loaded with the uiAssets folder as base URL.
	 */
	public static Dialog createRichDialogHtml(Context context, String html)
	{
		RichWebView webView = new RichWebView(context);
		// With this base URL a relative link such as "img.png" resolves to files/uiAssets/img.png
		// in the app's storage.
		webView.loadDataWithBaseURL("file://" + context.getFilesDir().getPath() + "/uiAssets/", html, "text/html", "utf-8", null);
		
		return createRichDialog(context, webView, false);
	}
	
	/**
	 * Dialog loading the given URL, running the given script once the page is loaded.
	 */
	public static Dialog createRichDialogUrl(Context context, String url, String script)
	{
		RichWebView webView = new RichWebView(context, script);
		// Loading begins before the dialog is shown, so the page may finish before it is
		// displayed.
		webView.loadUrl(url);
		
		return createRichDialog(context, webView, true);
	}
	
	/**
	 * Replaces the current rich dialog with a new one holding the given WebView.
	 */
	private static Dialog createRichDialog(Context context, RichWebView webView, boolean fromUrl)
	{
		// Dismissing first also clears sendBackHtml, which is set again below for the new dialog.
		dismiss();
		
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(webView);
		
		richDialog = dialog;
		sendBackHtml = fromUrl;
		return dialog;
	}
	
	/**
	 * The current rich dialog, or null.
	 */
	public static Dialog getRichDialog()
	{
		return richDialog;
	}
	
	/**
	 * Dismisses the current rich dialog.
	 */
	public static void dismiss()
	{
		// With no current dialog, this only resets the flag, so repeated calls do nothing more.
		if (richDialog != null)
		{
			richDialog.dismiss();
			richDialog = null;
		}
		sendBackHtml = false;
	}
	
	public static boolean shouldSendBackHtml()
	{
		return sendBackHtml;
	}
	
	/**
	 * WebViewClient that logs the page events under its tag.
	 */
	public static class CustomWebViewClient extends WebViewClient
	{
		private final Context context;
		private final String tag;
		
		public CustomWebViewClient(Context context, String tag)
		{
			this.context = context;
			this.tag = tag;
		}
		
		/**
		 * Each override logs and then calls super, keeping WebViewClient's default handling.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			LogUtil.i(tag, "Page started: " + url, context);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			LogUtil.i(tag, "Page finished: " + url, context);
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			LogUtil.e(tag, "Error " + errorCode + " (" + description + ") loading " + failingUrl, context);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
