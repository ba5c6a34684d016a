/*
 * Shows incoming-call details as a full-screen WebView overlay that is attached straight to the
 * WindowManager, above other apps and the lock screen. The constructor runs load(), which builds
 * the WebView and its JavaScript bridge, attaches the window hidden, and shows it unless the
 * static preload flag is set. setContent loads the HTML template with a query string made from the
 * last incoming number, the device id, the locale and ad data. A background thread then looks up
 * the contact and passes the query again with allInfo=1. The page calls back through the "Android"
 * interface to show the overlay and open apps or urls, and the static urlToLoad, preload and
 * htmlFileLocation are shared by every instance.
 */
package com.eldevex.core.callerid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.eldevex.common.sdk.org.metova.mobile.rt.system.MobileDevice;
import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.R;
import com.eldevex.core.service.json.JSONObjectEscaper;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.util.ContactUtil;
import com.eldevex.core.util.GoogleAnalyticsUtil;
import com.eldevex.core.util.PreferenceServiceUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Displays the HTML that contains the caller id data. Uses AndroidJavaScript injection to pass information from javascript to the java layer.
 */
public class CallerIdViewV2 extends OverlayView {

	/**
	 * Base url to load the template from; when empty the local uiAssets copy is used.
	 */
	public static String urlToLoad;

	/**
	 * Set while the view is being preloaded; reset after the next load.
	 */
	private static boolean preload = false;
	/**
	 * Template file name, appended to the remote base url or to the local uiAssets path in
	 * updateCallScreen; setHtmlFileLocation replaces it only with a value Text.isNull does not
	 * reject.
	 */
	private static String htmlFileLocation = "callerIdMax.htm";
	/**
	 * Package of the default home activity, resolved on the first run of homePressRunnable and
	 * then kept in this static field for later instances.
	 */
	private static String currentHomePackage = "";

	/**
	 * Created lazily by addDialog and set back to null by removeAllDialogs, so code that reads it
	 * has to allow for null.
	 */
	List<CallerIdDialogView> dialogs;

	/**
	 * Milliseconds between polls of the front task in both runnables below.
	 */
	private int delay = 100;
	/**
	 * Milliseconds to wait before hiding once the phone package is no longer in front.
	 */
	private int hideDelay = 250;

	Rect displaySize;

	private ActivityManager am;
	private JavaScriptInterface javaScriptInterface;
	protected WindowManager.LayoutParams layoutParams;
	private WebView webView;

	/**
	 * Package that runnable compares with the front task to decide whether the call screen is
	 * still up.
	 */
	String phonePackage = "com.android.phone";

	String html;
	private final Handler handler = new Handler();
	/**
	 * Polls the front task every delay ms while the phone package is on top. Once another package
	 * is in front, it stops polling and hides the overlay hideDelay ms later. With 100 and 250,
	 * the overlay goes about 250 ms after the first check that sees another app.
	 */
	private final Runnable runnable = new Runnable()  {

		@Override
		public void run() {
			if (am == null) {
				am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
			}
			// getRunningTasks(1) asks only for the front task, and get(0) expects the list to hold
			// at least one entry.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ActivityManager.RunningTaskInfo topTask = taskInfo.get(0);
			boolean isPhoneOnTop = Text.equals(topTask.topActivity.getPackageName(), phonePackage);
			if (!isPhoneOnTop) {
				// Drops any queued copy of this runnable so that polling ends before the hide is
				// scheduled.
				handler.removeCallbacks(this);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hide();
					}
				},hideDelay);
			} else {
				handler.postDelayed(this, delay);
			}
			
		}
	};

	/**
	 * Polls until the default home screen is the front task, then hides the overlay and stops;
	 * otherwise it checks again after delay ms.
	 */
	private final Runnable homePressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (am == null) {
				am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
			}
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ActivityManager.RunningTaskInfo topTask = taskInfo.get(0);
			
			// The home package is resolved only while the cached value is empty, by asking which
			// activity answers MAIN with category HOME.
			if (TextUtils.isEmpty(currentHomePackage)) {
			    Intent intent = new Intent(Intent.ACTION_MAIN);
			    intent.addCategory(Intent.CATEGORY_HOME);
			    ResolveInfo resolveInfo = getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			    currentHomePackage = resolveInfo.activityInfo.packageName;
			}
			
			boolean isHomeOnTop = topTask.topActivity.getPackageName().equals(currentHomePackage);
			if (isHomeOnTop) {
				hide();
				handler.removeCallbacks(this);
			} else {
				handler.postDelayed(this, delay);
			}
		}
	};

	/**
	 * Creates the overlay and loads the caller id page.
	 * 
	 * @param context
	 * @param layoutResId
	 * @param notificationId
	 */
	public CallerIdViewV2(final CallerIdService context, int layoutResId, int notificationId) {
		super(context);
		// A long press on the overlay itself takes the same long-press path as the web view's
		// listener.
		this.setLongClickable(true);
		this.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return onTouchEvent_LongPress();
			}
		});

		// load() reads and then clears the static preload flag, so setPreloading must be called
		// before this constructor runs.
		load();
	}

	/*
	 * The preload argument is not used here; preloading is set
	 * through setPreloading
	 */
	public CallerIdViewV2(CallerIdService context, boolean preload){
		this(context);
	}

	public CallerIdViewV2(CallerIdService context) {
		// Passes the overlay layout and notification id 1.
		this(context, R.layout.overlay, 1);
	}

	@Override
	public CallerIdService getService() {
		// The cast holds because every constructor receives a CallerIdService as its context.
		return (CallerIdService) getContext();
	}

	@Override
	public JavaScriptInterface getJavaScriptInterface() {
		return this.javaScriptInterface;
	}

	/**
	 * Gravity used in the setupLayoutParams method
	 * 
	 * @return
	 */
	@Override
	public int getLayoutGravity() {
		return Gravity.TOP | Gravity.LEFT;
	}

	/*
	 * Call to pass in that we are preloading, then
	 * go back and unset
	 */
	public static void setPreloading(boolean isPreloading) {
		// The flag is static and shared, and load() sets it back to false after a preloading load.
		preload = isPreloading;
	}

	/*
	 * Whether the view is being preloaded
	 */
	public static boolean getPreloading() {
		return preload;
	}

	@Override
	protected void setupLayoutParams() {
		// Builds a full-screen TYPE_PHONE window at x 0 and a saved y position. NOT_TOUCH_MODAL
		// lets touches outside reach the windows behind, and WATCH_OUTSIDE_TOUCH delivers the
		// ACTION_OUTSIDE that onTouchEvent forwards. The lock-screen flags let the overlay appear
		// and wake the screen during a call.
		setIsFocused(false);
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				0,
				PreferenceService.getCallerIdPosition(getContext()),
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				PixelFormat.TRANSLUCENT);

		// Keeps the window in portrait while it is shown.
		layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		layoutParams.gravity = getLayoutGravity();

	}

	@Override
	protected void onInflateView() {
		
		setPadding(0,0,0,0);
		// The WebView is created only on the first inflation. Later inflations, for example from
		// refreshLayout, reuse it with its page and only mark it as loaded.
		if (webView == null) {
			// The web view handles each touch first, then the same event goes to the overlay's
			// onTouchEvent, so press, move and outside logic also sees touches on the page; the
			// web view's result is returned.
			this.webView = new OverlayRichWebView(getContext()){
				 @Override
				public boolean dispatchTouchEvent(MotionEvent e) {
					boolean res = super.dispatchTouchEvent(e);
					CallerIdViewV2.this.onTouchEvent(e);
					return res;
				}
			};
			
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// longPressed gates the ACTION_MOVE handling in onTouchEvent.
					longPressed = true;
					return onTouchEvent_LongPress();
				}
			});

			this.javaScriptInterface = new OverlayJavaScriptInterface(getContext(), webView){

				@Override
				public void callbackCallOffhook(final String number) {
					final Context context = getContext();
					LogUtil.i(
							"CallerIdViewV2.OverlayJavaScriptInterface#callbackCallOffhook",
							"Number: " + number, getContext());
					// The JSON object is built on a worker thread, then loadUrl is posted to the
					// main looper, where WebView calls must run. It is passed to callOffhookCB as
					// a single-quoted string literal.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							final JSONObject lastCallJSON = new JSONObject();
							try {
								lastCallJSON.put("phone", number);
								Handler handler = new Handler(context.getMainLooper());
								handler.post(new Runnable() {
									@Override
									public void run() {
										LogUtil.i("CallerIdViewV2.OverlayJavaScriptInterface#callbackCallOffhook", JSONObjectEscaper.jsonObjectToString(lastCallJSON), getContext());
										getParentWebView().loadUrl("javascript:com.eldevex.nativecb.callOffhookCB('"+JSONObjectEscaper.jsonObjectToString(lastCallJSON)+"');");
									}
								});
							} catch(Exception e) {
								LogUtil.e("CallerIdViewV2.OverlayJavaScriptInterface#callbackCallOffhook", "Error retreiving last incoming call", context);
								// The caught exception is reported only when this preference
								// allows it; it is always logged.
								if (PreferenceServiceUtil.shouldAllowManualGAException(context)) {
									GoogleAnalyticsUtil.trackCaughtException("callbackCallOffhook() " + e.getMessage(), false);
								}
								e.printStackTrace();
							}
						}
					}).start();
				}

				@Override
				public void enableDismissWithHome() {
					// Only logs; it does not start homePressRunnable.
					LogUtil.i(
							"CallerIdViewV2.OverlayJavaScriptInterface#enableDismissWithHome",
							"Not actually enabling.", getContext());

				}

				@Override
				public void showLiveCallerId() {
					// Bridge methods are invoked off the main thread, so the visibility change is
					// posted to the main looper.
					Handler handler = new Handler(getContext().getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							LogUtil.i("CallerIdViewV2.OverlayJavaScriptInterface#showLiveCallerId", "Just showing!", getContext());
							
							CallerIdViewV2.this.setVisibility(View.VISIBLE);
						}
					});
				}



				@Override
				public void showLiveCallerId(String fileLocation) {
					// The location argument is not read, so this behaves like the no-argument
					// variant.
					showLiveCallerId();
				}

				@Override
				public void launchApplication(String packageName) {
					try{
						openApplication(packageName);
					}catch(Exception e){
						LogUtil.e("CallerIdViewV2.OverlayJavaScriptInterface#launchApplication", "There was an exception while opening external application.", getContext());
						e.printStackTrace();
					}
				}

				@Override
				public void launchAdUrl(String url) {
					openUrl(url);

				}
			};
			// Page script reaches the bridge methods above through the name "Android".
			webView.addJavascriptInterface(javaScriptInterface, "Android");
			ViewGroup.LayoutParams wvlp = this.webView.getLayoutParams();
			wvlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			wvlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			setFocusable(true);
			setFocusableInTouchMode(true);
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			webView.setLayoutParams(wvlp);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		} else {
			// Marks the reused web view as already loaded, so its current page is kept.
			this.loaded = true;
		}

		this.setBackgroundColor(Color.BLACK);

		// Each inflation wraps the web view in a new vertical LinearLayout.
		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		// A reused WebView still sits in the layout of the previous inflation.
		if (this.webView.getParent() != null) {
			((ViewGroup) this.webView.getParent()).removeView(this.webView);
		}
		layout.addView(this.webView);

		// After layout.addView the web view carries LinearLayout params, which is why the cast
		// holds; height 0 with weight 1 makes it fill the layout's height.
		LinearLayout.LayoutParams wvlp = (LinearLayout.LayoutParams)webView.getLayoutParams();
		wvlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wvlp.height = 0;
		wvlp.weight = 1;

		this.addView(layout);
		// false makes setContent load the full template url instead of calling into a page that is
		// already showing.
		this.setContent(false);

	}

	/**
	 * Launches the application located in the package name
	 * @param packageName
	 */
	private void openApplication(String packageName){
		try{
			PackageManager pm = getContext().getPackageManager();

			// getLaunchIntentForPackage returns null for a package with no launcher activity, and
			// the NullPointerException that follows is caught and logged like a failed start.
			// NEW_TASK is needed because the context is a service, not an activity.
			Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
			getContext().startActivity(launchIntent);

		}catch(Exception e){
			LogUtil.e("CallerIdViewV2#openApplication", "Exception occurred: " + e.getClass().toString() + ": " + e.getMessage(),getContext());
			e.printStackTrace();
		}
	}

	private void openUrl(String url){
		// ACTION_VIEW lets the system pick the app for the url, and NEW_TASK is required when
		// starting from a non-activity context.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	@Override
	public void refreshLayout() {
		// Rebuilds the children around the same web view, applies the layout params again, then
		// makes the overlay visible.
		this.removeAllViews();
		this.inflateView();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.updateViewLayout(this, this.layoutParams);
		this.refresh();
	}

	@Override
	protected void addView() {
		// The params must exist before wm.addView. The window is attached but GONE, so nothing
		// shows until refresh or show.
		setupLayoutParams();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.addView(this, this.layoutParams);
		super.setVisibility(GONE);
	}

	@Override
	protected void load() {	
		this.inflateView();
		this.addView();
		Log.i("CallerIdViewV2#load#onStartCommand", "preloading: "+getPreloading());
		// A normal load shows the overlay at once. A preload leaves it hidden and clears the flag,
		// so the next load shows it.
		if (!getPreloading()) {
			refresh(); 
		} else {
			Log.i("CallerIdViewV2#load#onStartCommand", "resetting preloading to false");
			preload = false;
		}
	}

	@Override
	protected void unload() {
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
		removeAllDialogs();
		removeAllViews();
	}

	protected boolean addDialog(CallerIdDialogView dialog) {
		if (dialogs == null) {
			dialogs = new ArrayList<CallerIdDialogView>();
		}

		return dialogs.add(dialog);
	}
	
	protected void removeDialogView(CallerIdDialogView d) {
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(d);
		if (dialogs.contains(d))
			dialogs.remove(d);
	}

	protected boolean removeAllDialogs() {
		// Detaches every dialog window and returns true only if there was at least one. The list
		// is nulled in every case, so the next addDialog starts a new one.
		boolean ret = false;
		if (dialogs != null && dialogs.size() > 0) {
			for (CallerIdDialogView d : dialogs) {
				((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(d);
			}
			dialogs.clear();
			ret = true;
		}

		dialogs = null;
		return ret;
	}

	@Override
	protected void reload() {
		// unload then load gives a new window with fresh params and content.
		unload();
		load();
	}

	@Override
	public void destroy() {
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
		// Detaches the overlay window and clears html; dialog windows are not touched here.
		this.html = "";
	}

	@Override
	public void refresh() {
		// Shows the overlay, then pushes the current layout params to the window manager.
		this.setVisibility(View.VISIBLE);
		this.refreshViews();
	}

	@Override
	public boolean isVisible() {
		// Returns true whatever the current visibility is.
		return true;
	}

	@Override
	protected void refreshViews() {
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this, this.layoutParams);

	}

	@Override
	protected View animationView() {
		return this;
	}

	@Override
	public void hide() {
		// GONE keeps the window attached, so show() can reveal it again without adding it back;
		// open dialogs are closed.
		super.setVisibility(View.GONE);
		removeAllDialogs();
	}

	public void hideDelayed(){
		// Intentionally does nothing besides logging
		Log.i("CallerIdViewV2#hideDelayed", "Hide Delayed (no action performed)");
	}

	@Override
	public void show(){
		super.setVisibility(View.VISIBLE);
		LogUtil.i("CallerIdViewV2#show", "Setting visible.", getContext());
		// Passes true, so the page already loaded gets the new call through incomingCall instead
		// of being reloaded.
		this.setContent(true);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	protected void onTouchEvent_Press(MotionEvent event) {
		removeAllDialogs();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Any press closes the dialogs. Moves are handled only after a long press, and
		// ACTION_OUTSIDE arrives because of WATCH_OUTSIDE_TOUCH. The superclass result is returned
		// in every case.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			onTouchEvent_Press(event);
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			onTouchEvent_Up(event);
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			if (longPressed) {
				onTouchEvent_Move(event);
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
			onTouchEvent_Outside(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// On Back key down the page is asked to go back through the bridge; the event is still
		// passed on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_DOWN  
				&& getJavaScriptInterface() != null) {
			getJavaScriptInterface().goBack();
		}
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public int getGravity() {
		return Gravity.TOP | Gravity.LEFT;
	}

	/**
	 * Sets the template html Caller ID will load.
	 * Null or empty locations are ignored.
	 * 
	 * @param fileLocation
	 */
	public static void setHtmlFileLocation(String fileLocation){
		if(!Text.isNull(fileLocation)){
			htmlFileLocation = fileLocation;
		}
	}

	/*
	 * Renders the template with the call values and the device
	 * locale appended. Contact details are looked up in the
	 * background and passed in a second load.
	 */
	@Override
	protected void setContent(boolean isAlreadyShowing) {
		// Stops both polls before new content is shown.
		handler.removeCallbacks(homePressRunnable);
		handler.removeCallbacks(runnable);

		// Each value is percent-encoded so it can sit inside the query, and empty placeholders
		// encode to "".
		final String phone = encodeURIComponent(PreferenceService.getLastIncomingCall(getContext()));
		String name = encodeURIComponent("");
		String id = encodeURIComponent("");
		final String pin = encodeURIComponent(MobileDevice.instance().getDeviceId(getContext()));
		String imageUrl = encodeURIComponent("");

		final String locale = encodeURIComponent(Locale.getDefault().toString());
		String lookupKey = encodeURIComponent("");
		final String adData = encodeURIComponent(PreferenceService.getUXSharedPreference("adData", getContext()));

		String queryString;
		/*
		 * When preloading, load the page without call details and stop
		 */
		if(preload){
			// While preloading, the literal "preload" is sent as the phone with allInfo 0, and no
			// contact lookup is started.
			queryString =
					makeQueryString(
							"preload", name,
							id, pin, imageUrl, locale, lookupKey, adData, 0);
			updateCallScreen(queryString, isAlreadyShowing);
			return;
		} else {
			queryString =
					makeQueryString(
							phone, name, id, pin, imageUrl, locale, lookupKey, adData, 0);
			updateCallScreen(queryString, isAlreadyShowing);
		}


		// The anonymous class below needs a final copy of the parameter.
		final boolean finalIsAlreadyShowing = isAlreadyShowing;

		// The first load shows the number at once; this thread sends a second query with contact
		// details and allInfo=1.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The contact lookup runs off the main thread. Indexes 0 to 3 are read as name,
				// id, photoId and lookupKey.
				String[] contact = ContactUtil.getContactNameAndIdByNumber(getContext().getContentResolver(), PreferenceService.getLastIncomingCall(getContext()));
				// Contact fields are encoded the same way as the first query's values.
				String lookupKey = encodeURIComponent(contact[3]);
				String name = encodeURIComponent(contact[0]);
				String id = encodeURIComponent(contact[1]);
				String photoId = encodeURIComponent(contact[2]);

				Uri uri = null;
				// A photo is looked up only when photoId is non-empty.
				if (!Text.isNull(photoId)) {
					// The photo is looked up by contact id; photoId only decides whether to look.
					uri = ContactUtil.getContactPhoto(id, getContext());
				}

				String imageUrl = (uri == null ? "" : uri.toString());
				imageUrl = encodeURIComponent(imageUrl);

				final String queryString =
						makeQueryString(
								phone, name, id, pin, imageUrl, locale, lookupKey, adData, 1);

				// updateCallScreen touches the WebView, so it is posted back to the main thread.
				Handler mainHandler = new Handler(getContext().getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						updateCallScreen(queryString, finalIsAlreadyShowing);
					}
				});
			}
		}).start();


	}

	/*
	 * builds the query passed to the CallerID template that spawns the actual caller id
	 */
	private String makeQueryString(String phone, String name, String id, String pin, String image, String locale, String lookupKey, String adData, int allInfo) {
		// Expects already encoded values in a fixed order. For phone "+1 555", the encoded value
		// gives "?phone=%2B1%20555&name=&id=&devicePin=...&allInfo=0".
		return "?phone=" + phone + "&name=" + name + "&id=" + id + "&devicePin=" + pin + "&image=" + image + "&locale=" + locale + "&lookupKey="+lookupKey+"&adData="+adData+"&allInfo="+allInfo;
	}

	/**
	 * Loads the caller id page, or passes the query to the page
	 * already showing
	 * 
	 * @param queryString
	 * @param isAlreadyShowing
	 */
	private void updateCallScreen(String queryString, boolean isAlreadyShowing) {
		String url;
		
		LogUtil.i("CallerIdView#setContent", "queryString: " + queryString, getContext());
		
		// A page already showing gets the query through its incomingCall function as a
		// double-quoted string. Otherwise the full template url is loaded with the query appended.
		if (isAlreadyShowing) {
			url = "javascript:com.eldevex.nativecb.incomingCall(\""+escapeForScriptUrl(queryString)+"\");";
		} else {
			if (Text.isNull(urlToLoad)) {
				// Local copy of the template under the app's files directory in uiAssets.
				File cidFile = new File(EldeVexApplication.getContext().getFilesDir().getPath() + "/uiAssets/" + htmlFileLocation);
				url = "file://" + cidFile.getPath() + queryString;
			} else {
				// Remote base url joined to the file name with "/".
				url = urlToLoad + "/" + htmlFileLocation + queryString;
			}
		}
		LogUtil.i("CallerIdView#updateCallScreen", "Loading url " + url, getContext());
		webView.loadUrl(url);
	}

	@Override
	public void makeFocusable(boolean focusable) {
		
		LogUtil.e("CallerIdViewV2#makeFocusable", "focusable : "+focusable, getContext());;
		// true sets the keyboard to always visible and gives the web view focus so page fields can
		// take input. false reverses this and hides the keyboard through the window token.
		// updateViewLayout is needed for the softInputMode change to reach the window.
		if (focusable) {
			
			this.layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
			
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.updateViewLayout(this, layoutParams);
			
			this.webView.setFocusableInTouchMode(true);
			this.webView.requestFocus();
			
			this.setIsFocused(true);
		} else {
			
			this.layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
			
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.updateViewLayout(this, layoutParams);
			
			this.webView.clearFocus();
			this.webView.setFocusableInTouchMode(false);
			
			this.setIsFocused(false);
			
			InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(this.getWindowToken(), 0);
		}


	}

	/*
	 * The body of a javascript: url is percent-decoded before it runs,
	 * so encoded quotes, backslashes and line breaks are escaped to
	 * keep the decoded value inside its string literal.
	 */
	private static String escapeForScriptUrl(String s) {
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again. For example, %22 becomes %5C%22, which decodes to \" inside the
		// literal.
		return s.replace("%5C", "%5C%5C")
				.replace("%22", "%5C%22")
				.replace("%0A", "%5Cn")
				.replace("%0D", "%5Cr")
				.replace("%E2%80%A8", "%5Cu2028")
				.replace("%E2%80%A9", "%5Cu2029");
	}

	/**
	 * Encodes with URLEncoder in UTF-8, then matches JavaScript's encodeURIComponent by turning +
	 * into %20 and leaving ! ' ( ) ~ literal; input that Text.isNull rejects gives "". Example:
	 * "O'Neil (x)" becomes "O%27Neil+%28x%29", then "O'Neil%20(x)".
	 */
	public static String encodeURIComponent(String s) {
		String result = null;

		if (Text.isNull(s)) {
			result = "";
		} else {
			try {
				result = URLEncoder.encode(s, "UTF-8")

						.replaceAll("\\+", "%20")

						.replaceAll("\\%21", "!")

						.replaceAll("\\%27", "'")

						.replaceAll("\\%28", "(")

						.replaceAll("\\%29", ")")

						.replaceAll("\\%7E", "~");
			}

			// This exception should never occur.
			catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported, so this branch would return the input unencoded.
				result = s;
			}
		}

		return result;
	}

}
