/*
 * Checks two things about EulaActivity's account handling. retrieveGmailAccounts must send every
 * account on the device, whatever its type, in the order added, as one JSON array to the page's
 * setGmailAddresses callback. A cancelled picker result with request code 123 and no data must
 * load nothing into the bridge WebView.
 */
package com.eldevex.core.ui;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import com.eldevex.core.EldeVexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class EulaGmailAccountsTest
{
	@Test
	public void accountsReachThePage()
	{
		EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account("a@gmail.com", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("b@example.com", "com.example"));
		// The activity is only built, never created. retrieveGmailAccounts still delivers its
		// result through the application's JavaScriptInterface.
		Robolectric.buildActivity(EulaActivity.class).get().retrieveGmailAccounts();
		// Runs the posted load on the main looper before the last URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(app.getJavaScriptInterface().getParentWebView()).getLastLoadedUrl();
		assertEquals("javascript:com.eldevex.nativecb.setGmailAddresses('{\"accounts\":[\"a@gmail.com\",\"b@example.com\"]}');", url);
		
		// The older login helper's picker, cancelled: no data comes back and the page hears nothing.
		app.getJavaScriptInterface().getParentWebView().loadUrl("about:blank");
		EulaActivity activity = Robolectric.buildActivity(EulaActivity.class).get();
		activity.onActivityResult(123, Activity.RESULT_CANCELED, null);
		assertEquals("about:blank", shadowOf(app.getJavaScriptInterface().getParentWebView()).getLastLoadedUrl());
	}
}
