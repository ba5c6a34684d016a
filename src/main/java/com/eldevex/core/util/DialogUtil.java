package com.eldevex.core.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldevex.common.util.LogUtil;

/**
 * Rich dialogs: a dialog holding a RichWebView, built from HTML or from a URL. One rich dialog
 * is current at a time.
 */
public class DialogUtil
{
	private static Dialog richDialog;
	
	/**
	 * Dialog with the given HTML, loaded with the uiAssets folder as base URL.
	 */
	public static Dialog createRichDialogHtml(Context context, String html)
	{
		throw new UnsupportedOperationException("issue 3: DialogUtil.createRichDialogHtml");
	}
	
	/**
	 * Dialog loading the given URL, running the given script once the page is loaded.
	 */
	public static Dialog createRichDialogUrl(Context context, String url, String script)
	{
		throw new UnsupportedOperationException("issue 3: DialogUtil.createRichDialogUrl");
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
		throw new UnsupportedOperationException("issue 3: DialogUtil.dismiss");
	}
	
	public static boolean shouldSendBackHtml()
	{
		throw new UnsupportedOperationException("issue 3: DialogUtil.shouldSendBackHtml");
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
