/*
 * Drives EulaActivity on the host through several flows: the first-run EULA, the initialization
 * error dialogs, and downloading and version-checking the UI assets. It also covers the options
 * menu built from stored JSON, the local broadcasts the page sends for dialogs, analytics and the
 * task, and notification taps. Each test seeds shared preferences and files under uiAssets, opens
 * the activity through Robolectric, and waits with until. until idles the main looper between
 * polls because downloads and page loads finish on other threads. Shared state such as the latest
 * alert dialog and the shown dialogs is read through Robolectric shadows.
 */
package com.eldevex.core.ui;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.eldevex.backend.BackEndStandIn;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.R;
import com.eldevex.core.service.preference.Preferences;
import com.eldevex.core.util.DialogUtil;
import com.eldevex.core.util.NotificationUtil;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(HostTestRunner.class)
public class EulaActivityTest
{
	/**
	 * The same text appears when no network is active and when the asset download fails.
	 */
	private static final String NETWORK_MESSAGE = "Application can not initialize. Please check your network connection and try again later.";
	
	private BackEndStandIn standIn;
	private Context app;
	/**
	 * Directory under the app's files dir that holds the downloaded UI pages and from which
	 * index.htm is loaded.
	 */
	private File assets;
	
	@Before
	public void startBackEnd() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		assets = new File(app.getFilesDir(), "uiAssets");
		standIn = HostTestRunner.backEnd();
		// A non-empty ANDROID_ID lets opening get past the device id check. firstRunErrorDialogs
		// clears it to reach the missing-number message.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}
	
	@After
	public void stopBackEnd()
	{
		standIn.stop();
	}
	
	@Test
	public void firstRunShowsEulaFromBackEnd() throws Exception
	{
		open(new Intent(app, EulaActivity.class));
		
		// The EULA arrives from the back end and is shown with loadDataWithBaseURL. The test polls
		// until that load is recorded, then compares its data with the file the back end serves.
		until(() -> shadowOf(bridge()).getLastLoadDataWithBaseURL() != null);
		assertEquals(read(new File("stubs/backend/eula.htm")), shadowOf(bridge()).getLastLoadDataWithBaseURL().data);
	}
	
	@Test
	public void firstRunErrorDialogs() throws Exception
	{
		// With no active network, opening shows the network error. The previous network is kept so
		// the second case can restore it.
		NetworkInfo online = network(null);
		open(new Intent(app, EulaActivity.class));
		assertErrorDialog(NETWORK_MESSAGE);
		
		network(online);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		open(new Intent(app, EulaActivity.class));
		assertErrorDialog(app.getString(R.string.no_phone_number_error_message));
	}
	
	@Test
	public void acceptedDownloadsMissingAssets() throws Exception
	{
		accept();
		open(new Intent(app, EulaActivity.class));
		
		// With the EULA accepted but no index.htm on disk, the activity downloads the assets,
		// shows the splash and loads index.htm from uiAssets. Each downloaded page must match the
		// back end's copy.
		assertIndexLoaded();
		assertTrue(splash().isShowing());
		for (String page : new String[] { "index.htm", "callerId.htm", "callerIdMax.htm" })
		{
			assertEquals(read(new File("stubs/backend/uiAssets", page)), read(new File(assets, page)));
		}
	}
	
	@Test
	public void changedVersionDownloadsAgainAndStoresCode() throws Exception
	{
		accept();
		write("index.htm", "old");
		// A stored version code of 0 differs from the app's, so the assets are fetched again even
		// though index.htm exists. The download overwrites the old page and stores 1 as the
		// version code.
		preference(Preferences.LAST_VERSION_CODE, "0");
		open(new Intent(app, EulaActivity.class));
		
		assertIndexLoaded();
		assertEquals(read(new File("stubs/backend/uiAssets/index.htm")), read(new File(assets, "index.htm")));
		assertEquals("1", app.getSharedPreferences(Preferences.PREFERENCES, 0).getString(Preferences.LAST_VERSION_CODE, null));
	}
	
	@Test
	public void downloadFailureShowsErrorAndEntriesStayInsideUiAssets() throws Exception
	{
		accept();
		// This base URL has no asset route, so the download fails and the network error dialog
		// appears.
		preference(Preferences.STORED_DOMAIN_URL, standIn.getUrl() + "none/");
		open(new Intent(app, EulaActivity.class));
		assertErrorDialog(NETWORK_MESSAGE);
		
		// Serves a zip whose first entry name steps up one directory, followed by index.htm. After
		// extraction nothing may appear outside uiAssets, while index.htm still loads.
		standIn.route("/slip/uiassets", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(bytes);
				for (String name : new String[] { "../escaped.htm", "index.htm" })
				{
					zip.putNextEntry(new ZipEntry(name));
					zip.write("<p>page</p>".getBytes("UTF-8"));
				}
				zip.close();
				BackEndStandIn.reply(exchange, 200, "application/zip", bytes.toByteArray());
			}
		});
		preference(Preferences.STORED_DOMAIN_URL, standIn.getUrl() + "slip/");
		// fetchUI makes the already open activity download again from the newly stored domain.
		broadcast(new Intent("fetchUI"));
		assertIndexLoaded();
		assertFalse(new File(app.getFilesDir(), "escaped.htm").exists());
	}
	
	@Test
	public void menuFromStoredJsonAndSelection() throws Exception
	{
		EulaActivity activity = openWithAssets(new Intent(app, EulaActivity.class)).get();
		// The item's iconPath is resolved under uiAssets, so a 4 by 4 PNG is written there for the
		// icon to load.
		new File(assets, "img").mkdirs();
		FileOutputStream icon = new FileOutputStream(new File(assets, "img/menu.png"));
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
		icon.close();
		// The second entry has no captionText: parsing stops there, the first item stays.
		preference(Preferences.MENUITEMS_STRING, "{\"menuItems\":[{\"orderId\":2,\"captionText\":\"Settings\",\"iconPath\":\"/img/menu.png\"},{\"orderId\":3,\"iconPath\":\"\"}]}");
		broadcast(new Intent("menuItemsIntent"));
		
		RoboMenu menu = new RoboMenu(activity);
		// onPrepareOptionsMenu builds the menu from the items parsed when menuItemsIntent arrived.
		activity.onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());
		MenuItem item = menu.findItem(9);
		assertEquals("Settings", item.getTitle());
		assertNotNull(item.getIcon());
		
		// Selecting the item sends its caption to the page's notifyOptionMenuItemSelectedCB.
		activity.onOptionsItemSelected(item);
		assertPageCalled("notifyOptionMenuItemSelectedCB", "Settings");
	}
	
	@Test
	public void pageBroadcastsDriveDialogsTaskAndBack() throws Exception
	{
		EulaActivity activity = openWithAssets(new Intent(app, EulaActivity.class)).get();
		
		// Given only html, the rich dialog loads it with a base URL inside uiAssets, so relative
		// paths resolve against the downloaded pages.
		broadcast(new Intent("SHOW_RICH_DIALOG").putExtra("html", "<p>rich</p>"));
		assertTrue(DialogUtil.getRichDialog().isShowing());
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(richWebView()).getLastLoadDataWithBaseURL();
		assertEquals("<p>rich</p>", loaded.data);
		assertEquals("file://" + assets.getPath() + "/", loaded.baseUrl);
		
		// Given a url and a script, the dialog loads the url first. The script is loaded only
		// after onPageFinished.
		broadcast(new Intent("SHOW_RICH_DIALOG").putExtra("url", standIn.getUrl() + "page").putExtra("script", "javascript:done()"));
		assertTrue(DialogUtil.getRichDialog().isShowing());
		WebView page = richWebView();
		assertEquals(standIn.getUrl() + "page", shadowOf(page).getLastLoadedUrl());
		// once the page has loaded, its script runs
		shadowOf(page).getWebViewClient().onPageFinished(page, standIn.getUrl() + "page");
		assertEquals("javascript:done()", shadowOf(page).getLastLoadedUrl());
		
		// The dialog is kept here because dismissDialogsIntent drops DialogUtil's reference to it,
		// as the null check below shows.
		Dialog rich = DialogUtil.getRichDialog();
		broadcast(new Intent("dismissDialogsIntent"));
		assertFalse(rich.isShowing());
		assertFalse(splash().isShowing());
		assertNull(DialogUtil.getRichDialog());
		
		// Back is handed to the page as goBack rather than closing the activity.
		activity.onBackPressed();
		assertPageCalled("goBack", "");
		
		broadcast(new Intent("finishMainActivity"));
		// finishMainActivity moves the task to the back instead of finishing the activity.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		
		// A page that fetches the UI again while its splash shows gets one splash.
		broadcast(new Intent("fetchUI"));
		broadcast(new Intent("fetchUI"));
		// Counts only splash dialogs that are still showing, so splashes from earlier in this test
		// do not count.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof SplashDialog && dialog.isShowing()).count());
	}
	
	@Test
	public void analyticsBroadcastsReachTracker() throws Exception
	{
		ActivityController<EulaActivity> main = openWithAssets(new Intent(app, EulaActivity.class));
		Tracker tracker = GoogleAnalytics.getInstance(app).getDefaultTracker();
		// The tracker records what it sends in sent. It is cleared first so hits sent while
		// opening the activity are not compared.
		tracker.sent.clear();
		
		broadcast(new Intent("trackEventIntent").putExtra("categoryName", "cat").putExtra("actionName", "act").putExtra("label", "lab").putExtra("value", 5L));
		broadcast(new Intent("trackPageIntent").putExtra("pagePath", "/home"));
		broadcast(new Intent("setReferrerIntent").putExtra("referrerURL", "utm_source=x"));
		Intent purchaseIntent = new Intent("setGAPurchaseIntent").putExtra("purchaseIdExtra", "T1").putExtra("purchaseAmountExtra", 4990000L)
				.putExtra("orderAffilitationExtra", "store").putExtra("productSKUExtra", "sku1")
				.putExtra("productNameExtra", "Basic").putExtra("productCategoryExtra", "plans");
		broadcast(purchaseIntent);
		
		// The purchase amount 4990000 appears twice, once as the transaction total and once as the
		// item price with quantity 1.
		String purchase = "transaction T1/store/4990000/0/0 item sku1/Basic/plans/4990000/1";
		assertEquals("[event cat/act/lab/5, view /home, referrer utm_source=x, " + purchase + "]", tracker.sent.toString());
		
		// One unregisterReceiver call in onDestroy drops all the filters of the tracker receiver.
		main.pause().stop().destroy();
		tracker.sent.clear();
		// After destroy, the same purchase broadcast must reach no receiver at all.
		broadcast(purchaseIntent);
		assertTrue(tracker.sent.isEmpty());
	}
	
	@Test
	public void notificationTaps() throws Exception
	{
		EldeVexApplication eldeVex = (EldeVexApplication) app;
		// Creates the table into which handling a block notification tap writes the launch route.
		eldeVex.getDatabaseHelper().executeSQL(app, "CREATE TABLE launchRoute (route TEXT)");
		// blockedCalls is set to 3 through reflection so the test can see a block notification tap
		// reset it to 0.
		Field blockedCalls = NotificationUtil.class.getDeclaredField("blockedCalls");
		blockedCalls.setAccessible(true);
		blockedCalls.setInt(null, 3);
		
		// notificationBlock makes the tap open the blocking history route. That route reaches the
		// page and is stored in launchRoute.
		ActivityController<EulaActivity> main = openWithAssets(new Intent(app, EulaActivity.class).putExtra("notificationTranID", "77").putExtra("notificationBlock", true));
		assertPageCalled("notificationSelectedCB", "route://#/BlockingHistory");
		assertEquals("#/BlockingHistory", eldeVex.getDatabaseHelper().execSQLWithResult("SELECT route FROM launchRoute", app)
				.getJSONArray("results").getJSONObject(0).getString("route"));
		assertEquals(0, blockedCalls.getInt(null));
		
		// A tap while the main screen is open reaches that screen's onNewIntent, as the host delivers
		// the notification's CLEAR_TOP intent to a singleTop activity on top.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(new ComponentName(app, EulaActivity.class), 0).launchMode);
		// Reading the recorded page calls here means the comparison below sees only the calls made
		// after this point.
		HostTestRunner.pageCalls();
		main.newIntent(new Intent(app, EulaActivity.class).putExtra("notificationTranID", "42"));
		String cb = "javascript:com.eldevex.nativecb.";
		// A plain tap sends the id as JSON to notificationSelectedCB, then calls callBackOnStart,
		// in that order. It also stores the id as NOTIFICATION_SHOW_ID.
		assertEquals(List.of(cb + "notificationSelectedCB('{\"notification\":\"42\"}');", cb + "callBackOnStart('{}');"), HostTestRunner.pageCalls());
		assertEquals("42", app.getSharedPreferences(Preferences.PREFERENCES, 0).getString(Preferences.NOTIFICATION_SHOW_ID, null));
	}
	
	private ActivityController<EulaActivity> open(Intent intent)
	{
		// setup takes the activity through create, start, postCreate, resume and visible, so tests
		// see it after its first resume.
		return Robolectric.buildActivity(EulaActivity.class, intent).setup();
	}
	
	private ActivityController<EulaActivity> openWithAssets(Intent intent) throws Exception
	{
		// With the EULA accepted and index.htm already present, opening loads the local page
		// without the missing-asset download.
		accept();
		write("index.htm", "<p>index</p>");
		return open(intent);
	}
	
	private void accept()
	{
		// Both values are stored as strings, the version code included. 1 is the value the
		// changed-version test sees written after its download.
		preference(Preferences.EULA_ACCEPTED, "true");
		preference(Preferences.LAST_VERSION_CODE, "1");
	}
	
	/** Sets the active network; returns the one it replaces. */
	private NetworkInfo network(NetworkInfo network)
	{
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo previous = connectivity.getActiveNetworkInfo();
		// Passing null leaves no network active.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		return previous;
	}
	
	private void preference(String key, String value)
	{
		// commit writes synchronously, so the activity reads the new value when it is opened or
		// when a broadcast arrives.
		app.getSharedPreferences(Preferences.PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	
	private void write(String name, String text) throws Exception
	{
		assets.mkdirs();
		Files.write(new File(assets, name).toPath(), text.getBytes("UTF-8"));
	}
	
	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
	
	private WebView bridge()
	{
		return ((EldeVexApplication) app).getJavaScriptInterface().getParentWebView();
	}
	
	private static Dialog splash()
	{
		// Fails with NoSuchElementException if no splash has been shown yet.
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof SplashDialog).findFirst().get();
	}
	
	private WebView richWebView()
	{
		// The rich dialog's WebView is the first child of its content view.
		return (WebView) ((ViewGroup) DialogUtil.getRichDialog().findViewById(android.R.id.content)).getChildAt(0);
	}
	
	private void broadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		// Idling the main looper delivers the local broadcast to its receivers before this method
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private void assertIndexLoaded() throws Exception
	{
		// Compares the bridge's last loaded URL with the file URL of index.htm inside uiAssets.
		until(() -> ("file://" + new File(assets, "index.htm").getPath()).equals(shadowOf(bridge()).getLastLoadedUrl()));
	}
	
	private void assertPageCalled(String callback, String argument) throws Exception
	{
		HostTestRunner.awaitPageCallback(callback, argument);
	}
	
	private void assertErrorDialog(String message) throws Exception
	{
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Both error cases use the same dialog title.
		assertEquals("Initialization Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
	
	private static void until(Callable<Boolean> done) throws Exception
	{
		// Polls for up to 10 seconds, sleeping 20 ms between checks. The main looper is idled
		// before each check so work posted from other threads can run. Running out of time fails
		// with "timed out".
		long deadline = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
