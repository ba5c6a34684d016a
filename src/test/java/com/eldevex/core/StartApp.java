/*
 * Runs the app on the host as a device would and prints the resulting screen for a person to read.
 * It waits until an AlertDialog shows or the bridge WebView receives HTML through
 * loadDataWithBaseURL, for at most 10 s. Then it prints the WebView's state and every dialog
 * shown.
 */
package com.eldevex.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.eldevex.backend.BackEndStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (mvn -B -q test -Dtest=StartApp): does the host's part, opens the launcher
 * activity and prints what the screen shows. Its name keeps it out of the plain test run.
 */
@RunWith(HostTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		BackEndStandIn backEnd = HostTestRunner.backEnd();
		EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
		try
		{
			// a device has an ANDROID_ID, the pin the back end asks for (Robolectric gives none)
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0d2a9b7e4e11");
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			System.out.println("Opening " + launch.getComponent().getClassName() + ", back end at " + backEnd.getUrl());
			// The launch intent from the manifest names the activity class. setup drives it
			// through create, start, resume and visible.
			Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
			ShadowWebView webView = shadowOf(app.getJavaScriptInterface().getParentWebView());
			// Ends at the first of three events: the deadline passing, an alert dialog showing, or
			// page data being loaded. The main looper is idled every 100 ms.
			for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline
					&& !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
					&& webView.getLastLoadDataWithBaseURL() == null; Thread.sleep(100))
			{
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		finally
		{
			// The finally block stops the back end and prints the screen even if the start throws.
			// The idle runs whatever was still posted.
			backEnd.stop();
			shadowOf(Looper.getMainLooper()).idle();
			printScreen(app.getJavaScriptInterface().getParentWebView());
		}
	}
	
	private static void printScreen(WebView view)
	{
		ShadowWebView webView = shadowOf(view);
		System.out.println("---- screen ----");
		System.out.println("WebView URL: " + webView.getLastLoadedUrl());
		ShadowWebView.LoadDataWithBaseURL data = webView.getLastLoadDataWithBaseURL();
		System.out.println("WebView data: " + (data == null ? null : data.data));
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			// Alert dialogs also show their title and message. Other dialogs show only their class
			// and whether they are still open.
			System.out.println("Dialog " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " (showing)" : " (closed)")
					+ (dialog instanceof AlertDialog ? ": " + shadowOf((AlertDialog) dialog).getTitle() + " - " + shadowOf((AlertDialog) dialog).getMessage() : ""));
		}
	}
}
