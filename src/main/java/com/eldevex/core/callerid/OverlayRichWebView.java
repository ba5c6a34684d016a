/*
 * Sets up the overlay's WebView so that links with a ps, pss, http or https scheme go to
 * overrideUrlLoading instead of loading in place, while links with other schemes load normally.
 */
package com.eldevex.core.callerid;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.eldevex.core.ui.RichWebView;
import com.eldevex.core.util.DialogUtil;

/**
 * The RichWebView of an overlay. Links with the ps, pss, http or https scheme are not followed
 * inside the overlay: they go through overrideUrlLoading, which opens them outside.
 */
public class OverlayRichWebView extends RichWebView
{
	public OverlayRichWebView(Context context)
	{
		super(context);
		
		this.setWebViewClient(new DialogUtil.CustomWebViewClient(context, "OverlayRichWebView")
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				
				if (scheme != null 
						&& (scheme.equalsIgnoreCase("ps") || scheme.equalsIgnoreCase("pss") 
						|| scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
				{
					OverlayRichWebView.this.overrideUrlLoading(uri, url);
					return true;
				}
				
				return false;
			}
		});
	}
}
