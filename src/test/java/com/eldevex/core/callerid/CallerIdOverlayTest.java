/*
 * Drives the caller-ID overlay under Robolectric: the app is asked to show caller ID through the
 * JavaScript bridge or CallerIdUtil, startService picks up the service start it requested and runs
 * CallerIdService, and the overlay that service adds to the window manager is inspected through
 * its WebView's loaded URLs, its layout params, its visibility and the window list. setUp writes
 * the two overlay pages into uiAssets and turns the callerId option on before each test, and
 * fullScreen sets the preference that selects the full-screen overlay. Background work is waited
 * for with await, which polls while idling the main looper, and tearDown destroys any service a
 * test left running.
 */
package com.eldevex.core.callerid;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.R;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.service.preference.Preferences;
import com.eldevex.core.util.CallerIdUtil;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(HostTestRunner.class)
public class CallerIdOverlayTest
{
	private EldeVexApplication app;
	/**
	 * Controller of the running service; null when none runs, so tearDown only destroys a live
	 * one.
	 */
	private ServiceController<CallerIdService> service;
	
	/** Contacts as the phone's provider answers PhoneLookup and photo queries: one contact with a photo. */
	public static class Contacts extends ContentProvider
	{
		/** Holds the lookup until the test has seen the first load. */
		static CountDownLatch lookup;
		
		@Override public boolean onCreate() { return true; }
		/**
		 * Rows follow the projection the app passes, so the lookup row must line up with it: the
		 * later URL shows "Ann Lee" as name, "7" as id and "k7" as lookupKey. Any other URI gets
		 * an empty cursor.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			// The photo URI of contact 7 answers a one-byte photo, enough for the overlay to pass
			// the photo's content URI on.
			if (uri.getPath().equals("/contacts/7/photo"))
				cursor.addRow(new Object[] {new byte[] {1}});
			else if (uri.getPath().equals("/phone_lookup/5551234") && await(lookup))
				cursor.addRow(new Object[] {"Ann Lee", "7", "3", "k7"});
			return cursor;
		}
		private static boolean await(CountDownLatch latch)
		{
			// Waits at most ten seconds; a timeout or an interrupt returns false, which leaves the
			// lookup cursor empty. lookup must be set before a phone_lookup query arrives, since a
			// null latch would throw here.
			try { return latch.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { return false; }
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
	
	@Before
	public void setUp() throws Exception
	{
		app = (EldeVexApplication) RuntimeEnvironment.getApplication();
		// The overlay loads its pages from files/uiAssets, so both pages are written there with a
		// body naming the file, which the classic test checks.
		File dir = new File(app.getFilesDir(), "uiAssets");
		dir.mkdirs();
		for (String page : new String[] {"callerId.htm", "callerIdMax.htm"})
		{
			FileWriter w = new FileWriter(new File(dir, page));
			w.write("<p>" + page + "</p>");
			w.close();
		}
		// The page keeps the caller-ID switch in its blockingOptions table.
		app.getDatabaseHelper().executeSQL(app, "CREATE TABLE blockingOptions (optionType TEXT, checked INT)");
		app.getDatabaseHelper().executeSQL(app, "INSERT INTO blockingOptions VALUES ('callerId', 1)");
	}
	
	@After
	public void tearDown()
	{
		if (service != null)
		{
			service.destroy();
		}
	}
	
	private void fullScreen()
	{
		// commit writes synchronously, so the overlay built next already reads the full-screen
		// choice and becomes a CallerIdViewV2.
		app.getSharedPreferences(Preferences.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(Preferences.USE_FULLSCREEN_CID, true).commit();
	}
	
	/** The host starts the service the app asked for. */
	private OverlayView startService() throws Exception
	{
		// getNextStartedService consumes each start as it is read, so polling skips the starts of
		// other services until CallerIdService's appears.
		Intent intent = await(() ->
		{
			Intent started = shadowOf(app).getNextStartedService();
			return started != null && started.getComponent().getClassName().equals(CallerIdService.class.getName()) ? started : null;
		});
		// create, then a first start command with startId 1; the replace test sends a second one
		// with startId 2.
		service = Robolectric.buildService(CallerIdService.class, intent).create().startCommand(0, 1);
		// The overlay is read from the service's static accessor, the same one used again after a
		// restart.
		return CallerIdService.getOverlayView();
	}
	
	private <T> T await(Callable<T> value) throws Exception
	{
		// Ten-second deadline; each pass asserts it has not passed, so a hang fails with "timed
		// out".
		long deadline = System.currentTimeMillis() + 10000;
		T v;
		// Both null and Boolean.FALSE count as not ready, so the callable may return either a
		// value or a boolean condition.
		while ((v = value.call()) == null || Boolean.FALSE.equals(v))
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Idling runs the callbacks that background threads posted to the main looper; the
			// short sleep lets those threads progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return v;
	}
	
	private void awaitUrl(WebView page, String part) throws Exception
	{
		// String.valueOf turns a URL not yet loaded into "null" instead of throwing.
		await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains(part));
	}
	
	private void phone(String state, String number)
	{
		// Only RINGING carries a number; the other states pass null.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private List<View> windows()
	{
		// Every view currently added through the window manager; with a dialog open, index 1 is
		// the dialog.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}
	
	private static WebView page(OverlayView overlay)
	{
		return overlay.getJavaScriptInterface().getParentWebView();
	}
	
	private static MotionEvent touch(int action, int y)
	{
		// A single-pointer event at x 10, with zero time and meta state.
		return MotionEvent.obtain(0, 0, action, 10, y, 0);
	}
	
	@Test
	public void classicOverlayShowsPageAndCallEvents() throws Exception
	{
		app.getJavaScriptInterface().showLiveCallerId("callerId.htm");
		OverlayView overlay = startService();
		assertTrue(overlay instanceof CallerIdView);
		assertTrue(windows().contains(overlay));
		WebView page = page(overlay);
		// The page is loaded as data read from the file, with a file base URL on the uiAssets
		// directory so relative links resolve there.
		assertEquals("<p>callerId.htm</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
		assertEquals("file://" + app.getFilesDir().getPath() + "/uiAssets/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		
		// A call that is not blocked; only the ringing broadcast carries the number.
		phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		awaitUrl(page, "javascript:com.eldevex.nativecb.callbackNewIncomingNumber('{\"phone\":\"5551234\"}');");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// OFFHOOK and IDLE carry no number, yet the callbacks name 5551234, so the service keeps
		// the number it got while ringing.
		awaitUrl(page, "callbackCallOffhook('{\"phone\":\"5551234\"}')");
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		awaitUrl(page, "callbackCallEnded('{\"phone\":\"5551234\"}')");
	}
	
	@Test
	public void dragAfterLongPressStaysOnScreenAndIsSaved() throws Exception
	{
		PreferenceService.setCallerIdPosition(40, app);
		app.getJavaScriptInterface().showLiveCallerId("callerId.htm");
		OverlayView overlay = startService();
		WebView page = page(overlay);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, lp.type);
		assertEquals(Gravity.TOP | Gravity.LEFT, lp.gravity);
		// The saved position becomes the window's y offset from the top.
		assertEquals(40, lp.y);
		
		// Without a long press a move does not drag.
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
		assertEquals(40, lp.y);
		
		// A long click arms the drag; moves are then applied relative to the ACTION_DOWN at y 100.
		overlay.performLongClick();
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150));
		// 40 + (150 - 100) = 90: the window moves by the pointer's travel since the down event.
		assertEquals(90, lp.y);
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100000));
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100000));
		Rect frame = new Rect();
		overlay.getWindowVisibleDisplayFrame(frame);
		// y is clamped to the visible frame height minus the page height, so the overlay's bottom
		// edge stays on screen; ACTION_UP saves that value.
		assertEquals(frame.height() - page.getHeight(), lp.y);
		assertEquals(lp.y, PreferenceService.getCallerIdPosition(app));
		// Releasing ends the long press and tells the page with longPress false.
		awaitUrl(page, "onLongPress('{\"longPress\":false}')");
		
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		overlay.performLongClick();
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -100000));
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -100000));
		// Dragging far upwards clamps at 0, the top edge, and that value is saved.
		assertEquals(0, PreferenceService.getCallerIdPosition(app));
	}
	
	@Test
	public void fullScreenOverlayLoadsCallerThenContact() throws Exception
	{
		fullScreen();
		// A count of one: the lookup blocks until this test releases it, so the first load is seen
		// without contact data.
		Contacts.lookup = new CountDownLatch(1);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		CallerIdUtil.showCID("5551234", app);
		OverlayView overlay = startService();
		assertTrue(overlay instanceof CallerIdViewV2);
		assertTrue(windows().contains(overlay));
		assertEquals(View.VISIBLE, overlay.getVisibility());
		WebView page = page(overlay);
		String url = shadowOf(page).getLastLoadedUrl();
		// First load: the phone number only, with empty name, id and lookupKey, and allInfo=0.
		assertTrue(url, url.startsWith("file://" + app.getFilesDir().getPath() + "/uiAssets/callerIdMax.htm?phone=5551234&name=&id=&"));
		assertTrue(url, url.endsWith("&lookupKey=&adData=&allInfo=0"));
		
		// Releasing the lookup lets the overlay reload the page with the contact found, marked
		// allInfo=1.
		Contacts.lookup.countDown();
		awaitUrl(page, "allInfo=1");
		url = shadowOf(page).getLastLoadedUrl();
		// Values are URL-encoded, so "Ann Lee" appears as Ann%20Lee and the photo URI as
		// content%3A%2F%2F...
		assertTrue(url, url.contains("?phone=5551234&name=Ann%20Lee&id=7&"));
		assertTrue(url, url.contains("&image=content%3A%2F%2Fcom.android.contacts%2Fcontacts%2F7%2Fphoto&"));
		assertTrue(url, url.contains("&lookupKey=k7&"));
		
		// Back is caught before the input method and forwarded to the page as goBack.
		overlay.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		awaitUrl(page, "javascript:com.eldevex.nativecb.goBack('{}');");
		
		CallerIdService.showDialogOverlay("{title:'T'}", page);
		// The dialog is a second window added above the overlay.
		assertEquals(2, windows().size());
		// A touch on the overlay page removes the dialog and leaves the overlay in place.
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		assertEquals(Arrays.asList((View) overlay), windows());
	}
	
	@Test
	public void overlayRefreshesAndIsReplacedAndReleased() throws Exception
	{
		fullScreen();
		// An empty page name still starts the service and builds an overlay.
		app.getJavaScriptInterface().showLiveCallerId("");
		OverlayView first = startService();
		WebView page = page(first);
		// refreshLayout keeps the same window and the same WebView.
		first.refreshLayout();
		assertTrue(windows().contains(first));
		assertEquals(page, page(first));
		
		// A second start replaces the overlay on screen.
		service.startCommand(0, 2);
		// The second start leaves exactly one window, the overlay the service now holds.
		assertEquals(Arrays.asList((View) CallerIdService.getOverlayView()), windows());
		
		service.destroy();
		// Cleared so tearDown does not destroy the service a second time.
		service = null;
		assertTrue(windows().isEmpty());
		// hideKeyboard is called with no service alive, and the test fails if it throws.
		CallerIdService.hideKeyboard();
	}
	
	@Test
	public void dialogFromJson() throws Exception
	{
		fullScreen();
		app.getJavaScriptInterface().showLiveCallerId("");
		WebView page = page(startService());
		// The URL before the dialog, kept to show that the neutral button loads nothing.
		String before = shadowOf(page).getLastLoadedUrl();
		CallerIdService.showDialogOverlay("{title:'<b>T</b>',body:'B',list:[{text:'R1',column2:'C2'}],"
				+ "button_positive:{text:'OK',callback:'ns.onOk',action:'close'},"
				+ "button_neutral:{text:'N',callback:'x();alert(1)',action:'close'}}", page);
		CallerIdDialogView dialog = (CallerIdDialogView) windows().get(1);
		// The title's HTML markup is rendered, leaving the plain text "T".
		assertEquals("T", ((TextView) dialog.findViewById(R.id.dialogTitleView)).getText().toString());
		assertEquals("B", ((TextView) dialog.findViewById(R.id.dialogBodyText)).getText().toString());
		ListView list = (ListView) dialog.findViewById(R.id.dialogListView);
		// Rows come from the list adapter; column2 fills the row's second text.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("R1", ((TextView) row.findViewById(R.id.dialogRowText)).getText().toString());
		assertEquals("C2", ((TextView) row.findViewById(R.id.dialogRowTextCol2)).getText().toString());
		assertEquals("OK", ((TextView) dialog.findViewById(R.id.positiveButton)).getText().toString());
		// The JSON gives no negative button, so that button is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.negativeButton).getVisibility());
		
		// A callback that is not a dotted name is not run; the close action still closes.
		dialog.findViewById(R.id.neutralButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, shadowOf(page).getLastLoadedUrl());
		assertFalse(windows().contains(dialog));
		
		CallerIdService.showDialogOverlay("{button_positive:{text:'OK',callback:'ns.onOk',action:'close'}}", page);
		dialog = (CallerIdDialogView) windows().get(1);
		dialog.findViewById(R.id.positiveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A dotted callback name runs as the prefix plus the name plus "()"; the close action
		// removes the dialog as well.
		assertEquals("javascript:com.eldevex.nativecb.ns.onOk();", shadowOf(page).getLastLoadedUrl());
		assertFalse(windows().contains(dialog));
		
		CallerIdService.showDialogOverlay("{}", page);
		dialog = (CallerIdDialogView) windows().get(1);
		// Even an empty dialog closes on back.
		dialog.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, windows().size());
		
		CallerIdService.showDialogOverlay("{}", page);
		// A touch outside the dialog's window closes it too.
		windows().get(1).dispatchTouchEvent(touch(MotionEvent.ACTION_OUTSIDE, 0));
		assertEquals(1, windows().size());
	}
	
	private static void topTask(String packageName)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Replaces the task list with one task whose top and base activity are packageName.Main,
		// which the app reads to see what is on screen.
		task.topActivity = task.baseActivity = new ComponentName(packageName, packageName + ".Main");
		((ShadowActivityManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))).setTasks(Arrays.asList(task));
	}
	
	private static ResolveInfo activity(String packageName)
	{
		// A minimal ResolveInfo so the package manager resolves intents to packageName.Main.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		return info;
	}
	
	/** The overlay page's bridge starts CallerIdActivity; the host runs it. */
	private ActivityController<CallerIdActivity> runActivity()
	{
		// The bridge only requests the activity; this builds it from the intent requested last and
		// runs it through setup (create, start, resume).
		return Robolectric.buildActivity(CallerIdActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}
	
	@Test
	public void openAppOrAdFromOverlay() throws Exception
	{
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// The home intent resolves to com.home, the package that counts as home when it is placed
		// on top.
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), activity("com.home"));
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = "com.other";
		// com.other is installed with a launcher activity so launchApplication can find its entry
		// point.
		pm.installPackage(other);
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other"), activity("com.other"));
		app.getJavaScriptInterface().showLiveCallerId("callerId.htm");
		OverlayView overlay = startService();
		// The phone app is on top, as during a call.
		topTask("com.android.phone");
		
		overlay.getJavaScriptInterface().launchApplication("com.other");
		CallerIdActivity activity = runActivity().get();
		// Launching hides the overlay while CallerIdActivity opens the app for result.
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(new ComponentName("com.other", "com.other.Main"), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After 500 ms with the phone still on top, the activity keeps waiting.
		assertFalse(activity.isFinishing());
		topTask("com.home");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Once home is on top, the overlay comes back within 100 ms and the activity finishes.
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(activity.isFinishing());
		
		topTask("com.android.phone");
		// An ad URL takes the same path and is opened as an ACTION_VIEW of that URL.
		overlay.getJavaScriptInterface().launchAdUrl("http://ad.example/x");
		activity = runActivity().get();
		assertEquals(View.GONE, overlay.getVisibility());
		Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://ad.example/x"), view.getData());
		topTask("com.home");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(activity.isFinishing());
		
		// The overlay page can also ask to be hidden once home is on top.
		topTask("com.android.phone");
		overlay.getJavaScriptInterface().enableDismissWithHome();
		// While the phone stays on top, the overlay stays visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, overlay.getVisibility());
		topTask("com.home");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// With home on top, the overlay is hidden instead of restored.
		assertEquals(View.GONE, overlay.getVisibility());
	}
}
