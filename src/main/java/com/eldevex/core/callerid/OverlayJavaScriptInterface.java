/*
 * Ties the shared JavaScriptInterface bridge to an overlay's context and WebView, adding nothing
 * of its own to the base behaviour.
 */
package com.eldevex.core.callerid;

import android.content.Context;
import android.webkit.WebView;

import com.eldevex.core.JavaScriptInterface;

/**
 * The "Android" bridge of an overlay's page: its callbacks go to the overlay's WebView.
 */
public class OverlayJavaScriptInterface extends JavaScriptInterface
{
	public OverlayJavaScriptInterface(Context context, WebView webView)
	{
		super(context, webView);
	}
}
