/*
 * Provides a Robolectric runner whose test lifecycle does two things in order after every test. It
 * first waits for the app's background work to finish, then stops the analytics thread, closes the
 * database and puts the listed static fields back. It also provides static helpers the tests
 * share: starting BackEndStandIn with a Wi-Fi network, and reading the JavaScript callbacks the
 * app loads into its bridge WebView. Idle means two things hold in the same round: no other thread
 * has an app frame on its stack, and a marker posted to the analytics thread has run.
 */
package com.eldevex.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.eldevex.backend.BackEndStandIn;
import com.eldevex.core.callerid.CallerIdService;
import com.eldevex.core.callerid.CallerIdView;
import com.eldevex.core.callerid.CallerIdViewV2;
import com.eldevex.core.googleplay.v2.IABV2ResponseHandler;
import com.eldevex.core.service.database.PrivacyDatabaseHelper;
import com.eldevex.core.service.preference.Preferences;
import com.eldevex.core.util.BlockingManager;
import com.eldevex.core.util.EldeVexAnalyticsUtil;
import com.eldevex.core.util.NotificationUtil;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the app's host. The app's threads (its start's workers, the static analytics
 * thread) outlive a test; before Robolectric takes a test's environment down, the work they still
 * do is let finish, as on a device, where the environment never goes away under them. Then the
 * static state a device loses with the process goes back to its initial value, as Robolectric's
 * resetters do for the framework.
 */
public class HostTestRunner extends RobolectricTestRunner
{
	public HostTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}
	
	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass()
	{
		// Robolectric creates this lifecycle class around every test, which is how the reset in
		// Lifecycle runs between tests.
		return Lifecycle.class;
	}
	
	/**
	 * Waits up to 10 s until no thread but the caller runs the app's code and the analytics queue
	 * is empty; false if that did not happen in time.
	 */
	public static boolean awaitAppIdle()
	{
		long deadline = System.currentTimeMillis() + 10000;
		// Both checks are made in the same round, so a true result means they held at the same
		// time.
		while (appThreadsBusy() || !analyticsQueueDrained())
		{
			if (System.currentTimeMillis() > deadline)
			{
				return false;
			}
			SystemClock.sleep(20);
		}
		return true;
	}
	
	/**
	 * Starts the back-end stand-in, points the web-services URL setting at it and puts the device
	 * on Wi-Fi (Robolectric's network has no type name, which the app reads as offline).
	 */
	public static BackEndStandIn backEnd() throws IOException
	{
		Context app = RuntimeEnvironment.getApplication();
		BackEndStandIn backEnd = BackEndStandIn.start();
		// commit writes to disk synchronously, so the URL is stored before the app's threads can
		// read it.
		app.getSharedPreferences(Preferences.PREFERENCES, Context.MODE_PRIVATE).edit().putString(Preferences.STORED_DOMAIN_URL, backEnd.getUrl()).commit();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		// Without a type name the app would still see the device as offline, even though the
		// network is connected.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		return backEnd;
	}
	
	/**
	 * Runs the main looper until the app's bridge WebView loaded the page callback of that name
	 * with the marker in it (10 s at most); returns the callback's JSON argument.
	 */
	public static JSONObject awaitPageCallback(String name, String marker) throws Exception
	{
		// For example, a loaded URL ending in '{"k":"it\'s"}'); becomes the JSON {"k":"it's"}. The
		// trailing three characters ');" are cut off and the escaped quotes and backslashes are
		// undone.
		String prefix = "javascript:com.eldevex.nativecb." + name + "('";
		WebView bridge = ((EldeVexApplication) RuntimeEnvironment.getApplication()).getJavaScriptInterface().getParentWebView();
		for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(20))
		{
			// Idling runs the main-looper tasks that load callbacks. Only the last loaded URL is
			// checked, so a callback overwritten by a later one within the same idle is missed.
			shadowOf(Looper.getMainLooper()).idle();
			String url = shadowOf(bridge).getLastLoadedUrl();
			if (url != null && url.startsWith(prefix) && url.contains(marker))
			{
				return new JSONObject(url.substring(prefix.length(), url.length() - 3).replace("\\'", "'").replace("\\\\", "\\"));
			}
		}
		throw new AssertionError("no " + name + " with " + marker);
	}
	
	/** Runs the main looper; the page callbacks loaded meanwhile, in order. */
	public static List<String> pageCalls()
	{
		WebView web = ((EldeVexApplication) RuntimeEnvironment.getApplication()).getJavaScriptInterface().getParentWebView();
		List<String> calls = new ArrayList<String>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Tasks run one at a time so each callback URL is seen before a later task can replace it.
		while (!looper.isIdle())
		{
			looper.runOneTask();
			String url = shadowOf(web).getLastLoadedUrl();
			if (url != null && url.startsWith("javascript:com.eldevex.nativecb."))
			{
				calls.add(url);
				// Blanking the view stops the same URL from being recorded again after the next
				// task.
				web.loadUrl("about:blank");
			}
		}
		return calls;
	}
	
	/**
	 * A thread counts as busy if an app frame is anywhere on its stack, including a thread that is
	 * only blocked or waiting inside app code.
	 */
	private static boolean appThreadsBusy()
	{
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
		{
			for (StackTraceElement frame : thread.getValue())
			{
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.eldevex.core."))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean analyticsQueueDrained()
	{
		HandlerThread thread = ReflectionHelpers.getStaticField(EldeVexAnalyticsUtil.class, "handlerThread");
		CountDownLatch done = new CountDownLatch(1);
		try
		{
			// The marker is posted behind all undelayed messages already queued, so its countdown
			// means those have run. No thread, no looper, or a refused post (a quitting looper)
			// counts as drained. Each check waits at most 2 s.
			return thread == null || thread.getLooper() == null || !new Handler(thread.getLooper()).post(done::countDown)
					|| done.await(2, TimeUnit.SECONDS);
		}catch(InterruptedException exception)
		{
			// An interrupt ends the wait as drained instead of looping again.
			return true;
		}
	}
	
	/**
	 * Tears the app down as a process end would, before Robolectric removes the environment.
	 */
	public static class Lifecycle extends DefaultTestLifecycle
	{
		/** Class, static field, initial value. */
		private static final Object[][] PROCESS_STATE = {
			{PrivacyDatabaseHelper.class, "instance", null},
			{EldeVexAnalyticsUtil.class, "instance", null},
			{EldeVexAnalyticsUtil.class, "handlerThread", null},
			{LocalBroadcastManager.class, "mInstance", null},
			{GoogleAnalytics.class, "instance", null},
			{CallerIdService.class, "showing", false},
			{CallerIdService.class, "overlayView", null},
			{CallerIdService.class, "instance", null},
			{CallerIdView.class, "htmlFileLocation", "callerId.htm"},
			{CallerIdViewV2.class, "htmlFileLocation", "callerIdMax.htm"},
			{NotificationUtil.class, "blockedCalls", 0},
			{NotificationUtil.class, "blockedTexts", 0},
		};
		
		@Override
		public void afterTest(Method method)
		{
			// The result is not checked. The teardown goes on even if work is still running after
			// 10 s.
			awaitAppIdle();
			// the analytics thread ends and the database closes with the process
			HandlerThread analytics = ReflectionHelpers.getStaticField(EldeVexAnalyticsUtil.class, "handlerThread");
			if (analytics != null)
			{
				analytics.quit();
			}
			PrivacyDatabaseHelper database = ReflectionHelpers.getStaticField(PrivacyDatabaseHelper.class, "instance");
			if (database != null)
			{
				// The database is closed through the old instance before the loop below drops that
				// reference.
				database.closeDatabase(RuntimeEnvironment.getApplication());
			}
			for (Object[] field : PROCESS_STATE)
			{
				// Each listed field gets the value it has at class load, so the next test's start
				// builds fresh singletons.
				ReflectionHelpers.setStaticField((Class<?>) field[0], (String) field[1], field[2]);
			}
			// initialised from the helper's singleton; the purchase observers and the rule maps start empty
			ReflectionHelpers.setStaticField(EldeVexAnalyticsUtil.class, "pdbHelper", PrivacyDatabaseHelper.getInstance());
			ReflectionHelpers.<Set<?>>getStaticField(IABV2ResponseHandler.class, "observers").clear();
			BlockingManager.getInstance().clearEventControlManagers();
			// The default teardown runs last, only after the app's threads and static state are
			// settled.
			super.afterTest(method);
		}
	}
}
