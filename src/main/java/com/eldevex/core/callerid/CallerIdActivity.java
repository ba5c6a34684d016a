/*
 * Opens another app or a URL on request while the caller id overlay is out of the way, then waits
 * for the user to reach the home screen. onCreate hides the service's overlay and starts the
 * target from the intent extras. A self-reposting runnable then checks the top task every delay
 * milliseconds. Once the home launcher is on top, it reshows the overlay and finishes. Two flags
 * let onResume tell the expected resumes after creation or a URL launch apart from later returns,
 * which close the activity.
 */
package com.eldevex.core.callerid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.eldevex.core.R;

public class CallerIdActivity extends Activity {
	/**
	 * Set in onCreate so the first onResume passes without finishing; urlCalled does the same for
	 * the resume after a URL viewer returns.
	 */
	boolean onCreateCalled = false;
	boolean urlCalled = false;

	public static final String openAppAction = "com.eldevex.android.openApplication";
	public static final String openAppPackageName = "com.eldevex.android.packageName";
	public static final String openAdUrl = "com.eldevex.android.adUrl";

	private static final int CID_REQUEST_CODE = 33;

	private String currentHomePackage;
	private ActivityManager am;
	/**
	 * Milliseconds between checks of the top task.
	 */
	private int delay = 100;

	private final Handler handler = new Handler();

	private final Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Fetched lazily because onDestroy clears am.
			if (am == null) {
				am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			}

			ActivityManager.RunningTaskInfo topTask = am.getRunningTasks(1).get(0);

			// The home package is resolved once and cached for later checks.
			if (TextUtils.isEmpty(currentHomePackage)) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				ResolveInfo resolveInfo = getPackageManager().resolveActivity(
						intent, PackageManager.MATCH_DEFAULT_ONLY);
				currentHomePackage = resolveInfo.activityInfo.packageName;
			}

			boolean isHome = topTask.topActivity.getPackageName().equals(
					currentHomePackage);
			// Any other top package reposts the check, so polling continues until home is reached
			// or onDestroy removes the callbacks.
			if (isHome) {
				CallerIdService.reshowView();
				handler.removeCallbacks(runnable);
				finish();
			} else {
				Log.i("CallerIdActivity.runnable#run()",
						"OTHER: "
								+ am.getRunningTasks(1).get(0).topActivity
										.getPackageName());
				Log.i("CallerIdActivity.runnable#run()",
						"BASE: " + topTask.baseActivity.getClassName());
				handler.postDelayed(runnable, delay);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_caller_id);
		onCreateCalled = true;
		// The first check runs synchronously; later ones come only from the runnable reposting
		// itself.
		runnable.run();

		Intent intent = getIntent();
		try {
			// Any exception from here on reshows the overlay and finishes, including a
			// NullPointerException from a package with no launch intent.
			CallerIdService.hideView();

			// The package extra wins when both extras are present; with neither, the activity
			// closes at once.
			if (intent.hasExtra(openAppPackageName)) {
				openApplication(intent.getStringExtra(openAppPackageName));
			} else if (intent.hasExtra(openAdUrl)) {
				openAdUrl(intent.getStringExtra(openAdUrl));
			} else {
				finish();
			}
		} catch (Exception e) {
			Log.e("CallerIdActivity#onCreate",
					"There was an exception while opening external application.");
			Log.e("CallerIdActivity#onCreate", "Error:", e);
			CallerIdService.reshowView();
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.am = null;
		handler.removeCallbacks(runnable);
	}

	@Override
	public void onResume() {
		super.onResume();

		/*
		 * Check which function resumed the activity. If it wasn't opening a URL
		 * or launching an APK, finish the activity.
		 */
		if (onCreateCalled == false && urlCalled == false) {
			// Example: after openAdUrl, the first resume clears onCreateCalled, the resume after
			// the browser returns clears urlCalled, and the next one ends here.
			Log.i("CallerIdActivity#onResume", "Resume's finish.");
			CallerIdService.reshowView();
			finish();
		} else {
			Log.i("CallerIdActivity#onResume", "booleans: " + onCreateCalled
					+ " || " + urlCalled);
			if (onCreateCalled == true) {
				onCreateCalled = false;
			} else {
				urlCalled = false;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.finish();
		return super.onTouchEvent(event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void openApplication(String packageName) {
		try {
			PackageManager manager = this.getPackageManager();

			Intent launchApp = manager.getLaunchIntentForPackage(packageName);
			// Clears SINGLE_TOP and NEW_TASK from the launch intent and adds MULTIPLE_TASK; the
			// request code's result is ignored by the empty onActivityResult.
			launchApp.setFlags(launchApp.getFlags()
					& ~Intent.FLAG_ACTIVITY_SINGLE_TOP
					& ~Intent.FLAG_ACTIVITY_NEW_TASK);
			launchApp
					.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

			// An unknown package is only logged, and the activity stays open.
			setTitle(manager.getApplicationInfo(packageName, 0).loadLabel(
					manager));

			startActivityForResult(launchApp, CID_REQUEST_CODE);

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CallerIdActivity#onNewIntent", "Package not found.");
			e.printStackTrace();
		}
	}

	private void openAdUrl(String adUrl) {
		// Set before launching so the resume after the viewer returns does not finish the
		// activity.
		urlCalled = true;
		Uri uri = Uri.parse(adUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_SINGLE_TOP
				& ~Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		startActivityForResult(intent, CID_REQUEST_CODE);
	}

}
