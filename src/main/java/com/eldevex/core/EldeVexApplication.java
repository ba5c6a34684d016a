/*
 * Sets up process-wide state when the app starts. It caches the shared singleton managers, then
 * runs either a first-run setup or a normal or upgrade initialization. It builds a WebView with a
 * JavaScript bridge and starts three background threads for event-control cleanup, nightly-sync
 * scheduling and push SDK start-up. Other components read the cached managers, the bridge and the
 * UI-update flag through the getters. The payment-related overrides hand the base class values
 * read from PreferenceService, and setPowerStats and isApplicationInBackground are standalone
 * queries.
 */
package com.eldevex.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.eldevex.common.sdk.org.metova.android.provisioning.service.ProvisionedPaymentApplication;
import com.eldevex.common.sdk.org.metova.android.provisioning.service.license.AndroidLicenseService;
import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.alarms.NightlySync;
import com.eldevex.core.service.WebServices;
import com.eldevex.core.service.database.PrivacyDatabaseHelper;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.util.BlockingManager;
import com.eldevex.core.util.InformationUtil;
import com.eldevex.core.util.MasterControl;
import com.eldevex.core.util.EldeVexAnalyticsUtil;
import com.ralnevan.sdk.api.RalnevanSDK;

import java.util.List;

public class EldeVexApplication extends ProvisionedPaymentApplication 
{	
	private JavaScriptInterface javaScriptInterface;
	/**
	 * A plain flag set and read only through the accessors below; onCreate never touches it, so it
	 * starts false on each process launch.
	 */
	private boolean uiUpdateWaiting = false;
	private BlockingManager blockingManager;
	private PrivacyDatabaseHelper databaseHelper;
		
	@SuppressLint("NewApi")
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Setting the blocking manager and database helper at the application level
		this.setBlockingManager(BlockingManager.getInstance());
		// Both singletons are cached before anything else because the background thread started at
		// the end of onCreate reads them through the getters.
		this.setDatabaseHelper(PrivacyDatabaseHelper.getInstance());
        
		// Check for first run and get the defaults if there is one
        String firstRun = PreferenceService.isFirstRun(this);
        
        // Reset the indexLoaded flag to false on startup
        PreferenceService.setIndexLoaded(false, this);
        
        // psaUtil is shared by both branches below, and each group of trackEvent calls is followed
        // by a dispatch call.
        EldeVexAnalyticsUtil psaUtil = EldeVexAnalyticsUtil.getInstance(getContext());
        
        // firstRun is a string flag compared without case, so "TRUE" also counts; any other value
        // goes to the normal or upgrade branch.
        if (Text.equalsIgnoreCase(firstRun, "true")) 
        {
            MasterControl.initializeDefaults(this);    
            
            // Create the EventControl table
            String query = "CREATE TABLE EventControl (" +
            		"Priority INT, " +
            		"Label TEXT, " +
            		"MatchValue TEXT, " +
            		"EventCode INT, " +
            		"ActionCode INT, " +
            		"PRIMARY KEY (MatchValue, EventCode, ActionCode)" +
            		")";
            // The composite primary key makes the table reject a second row with the same
            // MatchValue, EventCode and ActionCode, whatever its Priority or Label.
            getDatabaseHelper().executeSQL(this, query);
            
            // The flag is written only after the defaults and the table exist, so this branch runs
            // once; if onCreate throws before this line, the flag stays "true" and the next launch
            // repeats the setup.
            PreferenceService.setFirstRun("false", this);
            
            // Track event for first run with the network connection type
            String connectionType = WebServices.getActiveNetworkTypeName(this.getApplicationContext());
            psaUtil.trackEvent("68|"+connectionType, null);
            
            // Track first run start event
            psaUtil.trackEvent("33|0", null);
            
            // dispatch events
            psaUtil.dispatch(null, null);
            
            // The IMEI event and its extra dispatch happen only when a non-empty value comes back.
            String imei = InformationUtil.getIMEI(this.getContext());
            if (imei != null && imei.length() > 0)
            {
            	// Track event for first run collecting IMEI if available
            	psaUtil.trackEvent("35|"+imei, null);
            	
            	// dispatch events
                psaUtil.dispatch(null, null);
            }
            
        }else{
        	boolean reinitialize = false;
            
            // The stored last version code is compared with the installed package's versionCode.
            // For example, a stored 12 and an installed 13 count as an upgrade, so defaults are
            // reloaded instead of running the normal initialize.
            int lastVersionCode = Integer.parseInt(
            		PreferenceService.getLastVersionCode(this));
            try
            {
            	int trueVersionCode = this.getPackageManager().getPackageInfo(
            			this.getPackageName(), 0).versionCode;
            	
            	// Check to see if the last known version code of the app and the true version code from the package manager
            	// match. If they don't this implies the app has been upgraded.
            	if (lastVersionCode != trueVersionCode)
            	{
	            	reinitialize = true;
            	}else{
            		reinitialize = false;
            	}
            }catch(Exception exception)
            {
            	// If the package lookup fails, the launch is treated as a normal start, not an
            	// upgrade.
            	reinitialize = false;
            }
            
            if (reinitialize)
            {
            	MasterControl.initializeDefaults(this);
            }else{
            	MasterControl.initialize(this);
            }
            
            // Track app start event
            psaUtil.trackEvent("33|1", null);
            
            // dispatch events
            psaUtil.dispatch(null, null);
        }  
		
		
		// Create a web view to act as the bridge between javascript and java
        WebView webview = new WebView(this.getApplicationContext());
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// JavaScript must be enabled for the bridge registered below to be callable, and the
		// WebView is set not to save form data or passwords.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setSupportMultipleWindows(true);
		webview.getSettings().setSaveFormData(false);
		webview.getSettings().setSavePassword(false);
		// setAllowUniversalAccessFromFileURLs exists only from API 16 (JELLY_BEAN), so the call is
		// guarded; the NewApi suppression on onCreate covers it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
		{
			webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
	    // Returning true consumes every long press, so the WebView's default long-press handling
	    // never runs.
	    webview.setOnLongClickListener(new View.OnLongClickListener() 
	    {
	        @Override
	        public boolean onLongClick(View v) 
	        {
	            return true;
	        }
	    });
        
        // The bridge is built with this application and the WebView, stored for
        // getJavaScriptInterface, and then exposed to page JavaScript under the name "Android".
        JavaScriptInterface jsInterface = new JavaScriptInterface(this, webview);
        this.setJavaScriptInterface(jsInterface);
        webview.addJavascriptInterface(jsInterface, "Android");
        
        // delete the eventcontrol records and reset the managers
        new Thread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				// This runs off the main thread, clearing the managers before the table is
				// handled. It may still be running after onCreate returns, concurrently with the
				// two threads below, in no fixed order.
				getBlockingManager().clearEventControlManagers();
				getDatabaseHelper().manageEventControlTable(getContext());
			}
        }).start();
        
        /******************************** NIGHTLY SYNC ********************************/   
        new Thread(new Runnable() 
        {
			@Override
			public void run() 
			{
				// The stored value is a millisecond time string, where 0 means no sync is
				// scheduled yet. For example, a stored 5000 with a current time of 7000 is overdue
				// and fires the receiver at once, while a stored 9000 is simply rescheduled.
				long nextAutoSyncTime = 
	            		Long.parseLong(
	            				PreferenceService.getNextAutoSyncTime(getApplicationContext()));
	            
	            // no sync scheduled yet
	            if (nextAutoSyncTime == 0)
	            {
	            	// The first scheduling sets the next sync one full interval from now.
	            	NightlySync.scheduleNextSync(
	            			getApplicationContext(), 
	            			(System.currentTimeMillis() + NightlySync.FULL_INTERVAL));
	            }else{
	            	// if the it is time to sync then dispatch the nightly sync
	                if (System.currentTimeMillis() > nextAutoSyncTime)
	                {
	                	// An explicit broadcast to the NightlySync receiver runs the overdue sync
	                	// immediately instead of waiting for an alarm.
	                	sendBroadcast(
	                			new Intent(getApplicationContext(), NightlySync.class));
	                }else{
	                	// otherwise just schedule the next sync
	                	NightlySync.scheduleNextSync(
	                			getApplicationContext(), 
	                			nextAutoSyncTime);
	                }
	            }
			}
        }).start();
		/******************************** NIGHTLY SYNC ********************************/   
        
        /******************************** RALNEVAN ********************************/   
        new Thread(new Runnable() 
        {
			@Override
			public void run()
			{
				try
				{					
					// The SDK is started only while no ID is stored; RalnevanNotifier.onRegistered
					// saves that ID, so later launches skip start after a registration that
					// returned one.
					if (Text.isNull(PreferenceService.getRalnevanId(getApplicationContext())))
					{					
						RalnevanSDK.start(
								ProvisionedPaymentApplication.getContext().getApplicationContext(), 
								getString(R.string.ralnevan_app_key),
								getString(R.string.gcm_sender_id));
					}
					
					EldeVexAnalyticsUtil anaUtil = 
							EldeVexAnalyticsUtil.getInstance(
									ProvisionedPaymentApplication.getContext());
		            // The success event is tracked even when start was skipped because an ID
		            // already existed.
		            anaUtil.trackEvent("36|1", null);
		            
		            // dispatch events
		            anaUtil.dispatch(null, null);
				}catch(Exception exception)
				{
					// Any exception from the ID lookup, the start call or the success tracking
					// ends up here; it is logged and reported as a failure event in place of the
					// success event.
					exception.printStackTrace();
					LogUtil.e("EldeVexApplication#onCreate", "Error intializing Ralnevan", getApplicationContext());
					
					EldeVexAnalyticsUtil anaUtil = 
							EldeVexAnalyticsUtil.getInstance(
									ProvisionedPaymentApplication.getContext());
		            anaUtil.trackEvent("36|0", null);
		            
		            // dispatch events
		            anaUtil.dispatch(null, null);
				}
			}
		}).start();
        /******************************** RALNEVAN ********************************/
	}
	
	/**
	 * Asks for only the most recent task and reports background when that task's top activity
	 * belongs to another package; an empty task list gives false.
	 */
	public boolean isApplicationInBackground()
	{
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if(!taskInfo.isEmpty())
		{
		    ComponentName topActivity = taskInfo.get(0).topActivity;
		    if(!topActivity.getPackageName().equals(getPackageName()))
		    {
		        return true;
		    }
		}
		
		return false;
	}
	
	public void setPowerStats(Context context)
	{
		// check if we're already connected to power
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
		// registering anything, which gives the battery state at this moment.
		Intent batteryStatus = registerReceiver(null, ifilter); 
		// A missing status extra gives -1, which counts as not charging; both the charging and the
		// full status count as being on power.
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = 
				(status == BatteryManager.BATTERY_STATUS_CHARGING 
				|| status == BatteryManager.BATTERY_STATUS_FULL);
		
		PreferenceService.setDeviceCharging(isCharging, context);
		// The last charging time is refreshed only while on power, so it holds the time of the
		// latest check that found power.
		if (isCharging)
		{
			PreferenceService.setLastChargingTime(
					System.currentTimeMillis(), context);
		}
	}
	
	/********************************************
	 * Getter/Setter methods
	 *******************************************/
	
	public JavaScriptInterface getJavaScriptInterface() 
	{
		return javaScriptInterface;
	}

	public void setJavaScriptInterface(JavaScriptInterface javaScriptInterface) 
	{
		this.javaScriptInterface = javaScriptInterface;
	}

	public boolean isUiUpdateWaiting() 
	{
		return uiUpdateWaiting;
	}

	public void setUiUpdateWaiting(boolean uiUpdateWaiting) 
	{
		this.uiUpdateWaiting = uiUpdateWaiting;
	}
	
	public BlockingManager getBlockingManager()
	{
		return this.blockingManager;
	}
	
	public void setBlockingManager(BlockingManager blockingManager)
	{
		this.blockingManager = blockingManager;
	}
	
	public PrivacyDatabaseHelper getDatabaseHelper()
	{
		return this.databaseHelper;
	}
	
	public void setDatabaseHelper(PrivacyDatabaseHelper databaseHelper)
	{
		this.databaseHelper = databaseHelper;
	}
	
	/********************************************
	 * PaymentApplication methods
	 *******************************************/

	@Override
	public String getPaymentServiceUrl()
	{
		return "";
	}

	@Override
	public String getPaymentDomain()
	{
		return PreferenceService.getPaymentDomainUrl(this);
	}
	
	@Override
	public String getPaymentUri()
	{
		return PreferenceService.getPaymentUri(this);
	}

	@Override
	public String getModuleName()
	{
		return "eldevex_android";
	}

	@Override
	public Class<Activity> getPurchaseActivity()
	{
		return null;
	}

	@Override
	public Class<Activity> getPaymentActivity()
	{
		return null;
	}

	@Override
	public Class<Activity> getPaymentErrorActivity()
	{
		return null;
	}

	@Override
	public AndroidLicenseService getLicenseService()
	{
		return null;
	}

	@Override
	public String getSharedPreference(String key)
	{
		// Shared-preference lookups from the base class are answered from the UX preferences in
		// PreferenceService.
		return PreferenceService.getUXSharedPreference(key, getApplicationContext());
	}
}
