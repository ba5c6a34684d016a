/*
 * A Dialog styled by a theme resource and filled from a layout resource at construction, ready to
 * show once built.
 */
package com.eldevex.core.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * The splash screen shown over the main screen while it loads.
 */
public class SplashDialog extends Dialog
{
	public SplashDialog(Context context, int themeResId, int layoutResId)
	{
		super(context, themeResId);
		setContentView(layoutResId);
	}
}
