package com.eldevex.core.callerid;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.eldevex.common.util.LogUtil;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.service.preference.PreferenceService;

import java.io.File;

/**
 * Overlay state is static: the latest instance, its overlay and the showing flag. This lets the
 * static helpers reach them without binding. Each start replaces the overlay and removes the old one.
 */
public class CallerIdService extends Service {
	public static final String EXTRA_PRELOAD = "preload";
	
	protected boolean cancelNotification = false;
	protected int id = 0;

	private static boolean showing = false;
	private static OverlayView overlayView;
	private static CallerIdService instance;

	protected Notification foregroundNotification(int id) {
		return (null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return (null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Preloading defaults to true when the intent or its preload extra is missing.
		boolean return_sticky = false;
		if (intent != null) {
			if (intent.hasExtra(EXTRA_PRELOAD)) {
				CallerIdViewV2.setPreloading(intent.getBooleanExtra(EXTRA_PRELOAD,
						false));
			} else {
				CallerIdViewV2.setPreloading(true);
			}
		} else {
			CallerIdViewV2.setPreloading(true);
		}
		/*
		 * The full-screen caller id needs its HTML asset to be present
		 */
		File cidFile = new File(EldeVexApplication.getContext().getFilesDir()
				.getPath() + "/uiAssets/callerIdMax.htm");
		// The full-screen view is used only when the preference is on and callerIdMax.htm exists.
		// Only this path returns sticky, so a system restart arrives with a null intent, handled
		// above.
		if (PreferenceService.getUseFullscreenCID(this) && cidFile.exists()) {
			CallerIdService.setIsShowing(true);
			CallerIdService.instance = this;
			removeOverlay();
			CallerIdService.overlayView = new CallerIdViewV2(this);
			return_sticky = true;
			Log.i("CallerIdService#onStartCommand", "Return sticky");

		} else {
			// With a null intent nothing is created here and any earlier overlay stays in place.
			if (intent != null) {
				CallerIdService.setIsShowing(true);
				CallerIdService.instance = this;
				removeOverlay();
				CallerIdService.overlayView = new CallerIdView(this);
			}
			Log.i("CallerIdService#onStartCommand", "Return not sticky");
			return_sticky = false;
		}
		return return_sticky ? START_STICKY : START_NOT_STICKY;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i("SampleOverlayService#onDestroy", "Destroying!");
		CallerIdService.setIsShowing(false);
		
		// Dialogs are removed before the overlay they are stacked on is destroyed.
		if (CallerIdService.getOverlayView() != null) {
			dismissDialogOverlay(getInstance());
			CallerIdService.getOverlayView().destroy();
			CallerIdService.overlayView = null;
		}
	}

	/**
	 * Takes the overlay this start replaces, and its dialogs, off the screen.
	 */
	private void removeOverlay() {
		if (CallerIdService.overlayView != null) {
			dismissDialogOverlay(this);
			CallerIdService.overlayView.destroy();
		}
	}

	public static void stop() {
		if (getInstance() != null) {
			getInstance().stopSelf();
		}
	}

	/**
	 * We are notified of an incoming call so that overlays can act on it. 
	 * TODO: Route this call to appropriate overlay
	 * @param number the incoming phone number
	 * @return true if the caller id overlay handled the call
	 */
	public static boolean incomingCall(String number) {
		boolean handled = false;
		// Only the classic overlay handles calls; with the full-screen preference on, this returns
		// false.
		if (isShowing() && PreferenceService.getUseFullscreenCID(getInstance()) == false) {
			reshowView();
			Log.i("SampleOverlayService#incomingCall", "Delegating to id view");
			getOverlayView().incomingCall(number);
			handled = true;
		} else {
			Log.i("SampleOverlayService#incomingCall", "Delegating to main view");
			handled = false;
		}
		return handled;
	}

	/**
	 * While showing is true, an overlay is expected to exist.
	 */
	public static void reshowView() {
		if (isShowing()) {
			getOverlayView().setVisibility(View.VISIBLE);
		}
	}

	public static void hideView() {
		if (isShowing()) {
			getOverlayView().setVisibility(View.GONE);
		}
	}

	public static boolean isShowing() {
		return showing;
	}
	

	public static void setIsShowing(boolean showing) {
		CallerIdService.showing = showing;
	}

	public static void showKeyboard() {
		if (getInstance() != null) {
			InputMethodManager imm = (InputMethodManager) getInstance()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	public static void hideKeyboard() {
		// The instance outlives the service, but the overlay is cleared when it is destroyed.
		if (getInstance() != null && getOverlayView() != null) {
			InputMethodManager imm = (InputMethodManager) getInstance()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					CallerIdService.getOverlayView().getWindowToken(), 0);
		}
	}

	public static void makeFocusable(boolean focus){
		// Requires an overlay to exist.
		CallerIdService.overlayView.makeFocusable(focus);
	}
	
	public static CallerIdService getInstance() {
		return CallerIdService.instance;
	}

	public static OverlayView getOverlayView() {
		return CallerIdService.overlayView;
	}
	
	public static void showDialogOverlay(String dialogJson, WebView webview){
		try {
			// The constructor attaches the dialog to the overlay itself. Failures are logged and
			// no dialog is shown.
			new CallerIdDialogView(dialogJson, webview);
		} catch (Exception e) {
			LogUtil.e("CallerIdService#showDialogOverlay", "Exception opening dialog overlay!", getInstance());
			e.printStackTrace();
		}
	}
	
	public static void dismissDialogOverlay(Context context) {
		// Only a full-screen CallerIdViewV2 holds dialogs.
		if(PreferenceService.getUseFullscreenCID(context) && CallerIdService.overlayView != null 
				&& CallerIdService.overlayView instanceof CallerIdViewV2){
			((CallerIdViewV2) CallerIdService.overlayView).removeAllDialogs();
		}
	}

}
