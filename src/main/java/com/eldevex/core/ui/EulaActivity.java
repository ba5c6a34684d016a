package com.eldevex.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.google.android.googlelogin.GoogleLoginServiceHelper;
import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.R;
import com.eldevex.core.googleplay.IABConstants;
import com.eldevex.core.googleplay.v2.IABV2Helper;
import com.eldevex.core.model.CustomMenuItems;
import com.eldevex.core.service.WebServices;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.util.DialogUtil;
import android.support.v4.content.LocalBroadcastManager;
import com.eldevex.core.util.NotificationUtil;
import com.eldevex.core.util.EldeVexAnalyticsUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EulaActivity extends Activity{
	
	/**
	 * Passed to GoogleLoginServiceHelper.getAccount, and onActivityResult acts only on results
	 * that carry this code.
	 */
	private final int REQUEST_CODE = 123;
	
	/**
	 * Rebuilt by parseMenus from the stored menu JSON and read by onPrepareOptionsMenu each time
	 * the options menu is prepared.
	 */
	private ArrayList<CustomMenuItems> menuitems = new ArrayList<CustomMenuItems>();
    
    /**
     * Receiver instances are kept in fields so onDestroy can unregister exactly the objects that
     * onCreate registered.
     */
    private FinishReciever finishReciever;
    private FetchUIReciever fetchUIReciever;
    private MenuItemsReciever menuItemsReceiver;
    private GoogleTrackerReciever googleTrackerReciever;
    private RichDialogReceiver richDialogReceiver;
    private GooglePlayReceiver googlePlayReciever;
    private DismissDialogsReceiver dismissDialogsReceiver;

    /**
     * Dialog handles shared by showSplash, showInitializeErrorDialog and dismissDialogs; null
     * means no dialog of that kind is being tracked.
     */
    private ProgressDialog reusableProgressDialog = null;
    private AlertDialog reusableAlertDialog = null;
    private SplashDialog reusableSplashDialog = null;
    
    /**
     * Created at the end of onCreate, and then used by onStart, onStop, onDestroy and
     * GooglePlayReceiver, so all of them rely on onCreate having completed.
     */
    private IABV2Helper iab2Helper;
    
    /**
     * Set in onCreate and cleared by the first onStart or onNewIntent that sees it, so the
     * JavaScript start callback runs only on starts that do not directly follow a create.
     */
    private boolean onCreateWasCalled = false;
    /**
     * Set by showInitializeErrorDialog, so onPause skips the EULA-left event while the error
     * dialog is closing the activity.
     */
    private boolean exitingOnError = false;
    /**
     * True only on a launch where the EULA has not yet been accepted; initalizeTrackers reads it
     * to send its event once and then resets it.
     */
    private boolean initialRun = false;

    /**
     * Delegates to the superclass only; no extra state is written to the bundle.
     */
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Marks the next onStart as the one that directly follows this create.
        this.setOnCreateWasCalled(true);
        exitingOnError = false;
        
        //#####BEGIN BRANDING DEFINED PARAMETERS#####
        PreferenceService.setUXSharedPreference(getApplicationContext(), "international", getString(R.string.international));
        //#####END BRANDING DEFINED PARAMETERS#####
        
        LogUtil.i("EulaActivity#onCreate", "EulaActivity Route: " + PreferenceService.getUXSharedPreference("route", getApplicationContext()), this);
  
        
        // The WebView is owned by the application's JavaScript interface rather than by this
        // activity, so the same view outlives activity instances and is re-parented further down.
        final EldeVexApplication eldeVexApplication = ((EldeVexApplication)getApplicationContext());
    	final WebView webview =  eldeVexApplication.getJavaScriptInterface().getParentWebView();
    	
    	// Lets scripts open windows; the chrome client installed by initalizeWebviewExtras clears
    	// the dialog WebView when such a window closes.
    	webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webview.getSettings().setSupportMultipleWindows(true);
    	
    	initalizeWebviewExtras(webview);
    	
    	// The stored last version code must be a decimal integer string, because parseInt throws
    	// on anything else.
    	int lastVersionCode = Integer.parseInt(PreferenceService.getLastVersionCode(this));
    	// Stays 0 if the package lookup fails, so the comparison below then sees a version change
    	// unless the stored code is also 0.
    	int trueVersionCode = 0;
    	try {
			trueVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e("EulaActivity#onCreate", "NameNotFoundException while attemting to get app version code", this);
			e.printStackTrace();
		}
    	
    	// Accepted EULA: assets are refreshed only when the installed version differs from the
    	// stored one, e.g. stored 41 with installed 42 calls loadUI(1) and then stores 42.
    	if(Text.equalsIgnoreCase(PreferenceService.isEulaAccepted(this), "true")){
    		initialRun = false;
    		if(lastVersionCode == trueVersionCode){
    			loadUI(0);
    		} else {
    			loadUI(1);
    			// The new code is written at once, while the asset download started by loadUI may
    			// still be running on its worker thread.
    			PreferenceService.setLastVersionCode(Integer.toString(trueVersionCode), this);
    		}
    	} else {
    		// On a first run the splash appears only when the searchit resource flag is true.
    		if(this.getResources().getBoolean(R.bool.searchit)){
    			showSplash();
    		}
    		
    		// Read by initalizeTrackers, which onStart calls after onCreate, to send its first-run
    		// event.
    		initialRun = true;
    		
    		// The EULA is fetched only when getActiveNetworkTypeName yields a value that Text.isNull
    		// rejects. Otherwise the error dialog is shown at once.
    		if(!Text.isNull(WebServices.getActiveNetworkTypeName(this))){
    			// The EULA request blocks, so it runs on its own thread and hands its result back
    			// to the UI thread through runOnUiThread.
    			Thread ethread = new Thread(new Runnable() {
    				public void run() {
    					EldeVexAnalyticsUtil psaUtil = EldeVexAnalyticsUtil.getInstance(getApplicationContext());
    					
    					psaUtil.trackEvent("40|1", null);
    					psaUtil.dispatch(null, null);
    					
    					// A usable response has "success" equal to "true" and carries the HTML
    					// under "eulaText"; any other shape takes one of the error branches below.
    					final HashMap<String, String> eulaResponseMap = WebServices.retrieveEULA(EulaActivity.this);
    					if(eulaResponseMap != null && Text.equals("true", eulaResponseMap.get("success"))){
    						runOnUiThread(new Runnable(){
    							public void run() {
    								try{
    			                        // The files directory serves as base URL, so relative
    			                        // references inside the EULA HTML resolve against local
    			                        // app storage.
    			                        webview.loadDataWithBaseURL(EulaActivity.this.getFilesDir().getPath(), eulaResponseMap.get("eulaText"), "text/html", "utf-8", null);
    			                        
    			                        EldeVexAnalyticsUtil psaUtil = EldeVexAnalyticsUtil.getInstance(getApplicationContext());
										// Success and failure of the load both report event prefix
										// 41, with the exception message appended on failure.
										psaUtil.trackEvent("41|", null);
										psaUtil.dispatch(null, null);
    								}catch(Exception e){
    									EldeVexAnalyticsUtil psaUtil = EldeVexAnalyticsUtil.getInstance(getApplicationContext());
										psaUtil.trackEvent("41|" + e.getMessage(), null);
										psaUtil.dispatch(null, null);
    								}
		                        }
    						});
    					} else if(eulaResponseMap != null && eulaResponseMap.containsKey("reason") && Text.equalsIgnoreCase(eulaResponseMap.get("reason"), "devicehid")){
                            // A "devicehid" reason, compared ignoring case, selects the
                            // phone-number error text; a null map or any other failure gets the
                            // generic network message.
                            showInitializeErrorDialog(true);
                        } else {	
    						showInitializeErrorDialog();
    					}
    				}
    			});
    			ethread.start();
    		} else {
    			// Without an active network type no request is made; the event is logged and the
    			// error dialog is shown directly.
    			EldeVexAnalyticsUtil psaUtil = EldeVexAnalyticsUtil.getInstance(getApplicationContext());
				psaUtil.trackEvent("40|0", null);
				psaUtil.dispatch(null, null);
    			showInitializeErrorDialog();
    		}
    		// The version code is stored on the first-run path too, so once the EULA is accepted
    		// the next launch compares against this value.
    		PreferenceService.setLastVersionCode(Integer.toString(trueVersionCode), this);
    	}
    	
    	//Receiver to handle finish events.
        LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(this);
        this.setFinishReciever(new FinishReciever());
		// finishMainActivity broadcasts move the task to the back rather than finishing the
		// activity.
		bcManager.registerReceiver(this.getFinishReciever(), new IntentFilter("finishMainActivity"));
		
		//Receiver to handle updating the the UI from server assets.
		this.setFetchUIReciever(new FetchUIReciever());
		bcManager.registerReceiver(this.getFetchUIReciever(), new IntentFilter("fetchUI"));
		
		this.setDismissDialogsReceiver(new DismissDialogsReceiver());
		bcManager.registerReceiver(this.getDismissDialogsReceiver(), new IntentFilter("dismissDialogsIntent"));
		
		//Receiver to handle setting menu options.
		this.setMenuItemsReciever(new MenuItemsReciever());
		bcManager.registerReceiver(this.getMenuItemsReciever(), new IntentFilter("menuItemsIntent"));
		
		this.setRichDialogReceiver(new RichDialogReceiver());
		bcManager.registerReceiver(this.getRichDialogReceiver(), new IntentFilter("SHOW_RICH_DIALOG"));
		
		//Google Play  
		this.setGooglePlayReceiver(new GooglePlayReceiver());
		bcManager.registerReceiver(this.getGooglePlayReceiver(), new IntentFilter(IABConstants.ACTION));
		
		//Google Analytics Tracker
		this.setGoogleTrackerReciever(new GoogleTrackerReciever());
		// One receiver instance serves all five tracking actions, because its onReceive branches
		// on the intent's action string.
		bcManager.registerReceiver(this.getGoogleTrackerReciever(), new IntentFilter("trackEventIntent"));
		bcManager.registerReceiver(this.getGoogleTrackerReciever(), new IntentFilter("trackPageIntent"));
		bcManager.registerReceiver(this.getGoogleTrackerReciever(), new IntentFilter("setCustomVarIntent"));
		bcManager.registerReceiver(this.getGoogleTrackerReciever(), new IntentFilter("setReferrerIntent"));
		bcManager.registerReceiver(this.getGoogleTrackerReciever(), new IntentFilter("setGAPurchaseIntent"));
		
		// Fill-parent size wrapped in AbsoluteLayout params so the shared WebView fills the main
		// layout.
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		webview.setLayoutParams(params);
		
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		// A view may have only one parent and addView throws if it already has one, so the WebView
		// is detached from any earlier activity's layout first.
		ViewGroup viewGroup = (ViewGroup) webview.getParent();

		if(viewGroup != null){
			viewGroup.removeView(webview);
		}
		mainLayout.addView(webview);
		
		iab2Helper = new IABV2Helper(this);
    }
    
    /**
     * forceUpdate 1 always downloads assets; any other value downloads only when index.htm is
     * missing. FetchUIReciever passes its extra with default 0, and onCreate passes 0 or 1.
     */
    private void loadUI(int forceUpdate){
    	showSplash();
    	
    	// Assets live under uiAssets in the app files directory, the same root parseMenus uses for
    	// menu icons.
    	final File indexFile = new File(EldeVexApplication.getContext().getFilesDir().getPath() + "/uiAssets/index.htm");
		
		if(!indexFile.exists() || (forceUpdate == 1)){
			final WebView webview =  ((EldeVexApplication)getApplicationContext()).getJavaScriptInterface().getParentWebView();
					 
	    	// Drops the WebView cache, disk files included, before new assets are fetched.
	    	webview.clearCache(true);
	    			
			Thread t = new Thread(new Runnable() {
	            public void run() {
	            	// Runs the blocking update check on the worker thread; on true the index is
	            	// loaded on the UI thread, on false showInitializeErrorDialog posts its own
	            	// dialog to the UI thread.
	            	final boolean success = WebServices.checkUIAssestsUpdate(EulaActivity.this);	
					
					if(success){
						EulaActivity.this.runOnUiThread(new Runnable() {

		    				@Override
		    				public void run() {
    		    				loadIndexAsset(indexFile.getPath());
		    				}
	        			});
					}else{
						showInitializeErrorDialog();
					}
	            }
			});
	    				
			t.start();
    	} else {
			// The existing local index is used without contacting the server.
			EldeVexAnalyticsUtil psaUtil = EldeVexAnalyticsUtil.getInstance(getApplicationContext());
			psaUtil.trackEvent("45|0", null);
			psaUtil.dispatch(null, null);
			loadIndexAsset(indexFile.getPath());
		}
    }
    
    /**
     * Checks the file again, so a reported successful download that left no index.htm still ends
     * in the error dialog instead of a blank page.
     */
    private void loadIndexAsset(String filePath){
		File trueIndexFile = new File(filePath);
		
		if (trueIndexFile.exists()) {
			final WebView webview =  ((EldeVexApplication)getApplicationContext()).getJavaScriptInterface().getParentWebView();
			webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			// Loaded through a file URL so the bundle's relative links resolve inside the uiAssets
			// directory.
			webview.loadUrl("file://" + filePath);
		} else {
			showInitializeErrorDialog();
		}
    }
    
    private void showSplash(){
    	final WebView webview =  ((EldeVexApplication)getApplicationContext()).getJavaScriptInterface().getParentWebView();
	
        // The Handler binds to the calling thread's looper, so when called on the main thread the
        // swap below runs on a later pass of the main loop.
        Handler handler = new Handler();  
        handler.post(new Runnable() {  
            public void run() {  
		        // A tracked progress dialog is closed and forgotten before the splash appears.
		        if (getReusableProgressDialog() != null) {
		        	getReusableProgressDialog().dismiss();
		        	setReusableProgressDialog(null);
		        }
		        
		        // A splash still showing from an earlier load is replaced, not left behind.
		        if (getReusableSplashDialog() != null) {
		        	getReusableSplashDialog().dismiss();
		        }
		        // The new splash is stored so dismissDialogs, triggered by a broadcast, can close
		        // it later.
		        setReusableSplashDialog(new SplashDialog(EulaActivity.this, R.style.SplashScreen, R.layout.activity_splash));
		        getReusableSplashDialog().show();
            }
        });   
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
        // Notification extras are handled first, on every new intent.
        this.checkForNotification(intent);
    	
    	// When onCreate did not just run, the JavaScript layer is told the activity started again;
    	// otherwise the flag is consumed here.
    	if(!this.onCreateWasCalled()){
			Log.i("EulaActivity#onNewIntent", "Something?");
			((EldeVexApplication)getApplicationContext()).getJavaScriptInterface().callBackOnStart();
    	}else{
    		Log.i("EulaActivity#onStart", "Not calling the onResume callback");
    	    this.setOnCreateWasCalled(false);
    	}
    	Log.i("EulaActivity#onNewIntent", "Something else?");
    }
    
    /**
     * Only intents with a non-empty notificationTranID are handled. A blocking notification
     * inserts a launch route row and routes JavaScript to the blocking history; any other
     * notification stores the id and passes it to JavaScript.
     */
    private void checkForNotification(Intent intent){
        String notificationStringExtra = intent.getStringExtra("notificationTranID");
        if(!Text.isNull(notificationStringExtra)){

            boolean notificationBlock = intent.getBooleanExtra("notificationBlock", false);

            if(notificationBlock){
            	try{
    	    		// A fixed route string; no outside value is put into the SQL.
    	    		String insertRouteQuery = "INSERT INTO launchRoute (route) VALUES ('#/BlockingHistory');";
    	    		((EldeVexApplication)getApplicationContext()).getDatabaseHelper().executeSQL(this, insertRouteQuery);
    	    		((EldeVexApplication)getApplicationContext()).getJavaScriptInterface().notificationSelectedCB("route://#/BlockingHistory");
    	    		// Counts are cleared only when the insert and the callback did not throw.
    	    		NotificationUtil.clearCounts();
            	}catch(Exception e){
            		LogUtil.e("NotificationUtil#getTotalCount", "Error inserting route: " + e.getMessage(), this);
                }
            }else{
            	PreferenceService.setNotificationShowId(notificationStringExtra, this);
                EldeVexApplication eldeVexApplication = ((EldeVexApplication)getApplicationContext());
                eldeVexApplication.getJavaScriptInterface().notificationSelectedCB(notificationStringExtra);
            }  
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored.
        switch (requestCode) {
          case REQUEST_CODE:
            // Accounts arrive as a string array under this extra key.
            String key = "accounts";
            // A cancelled picker returns no data.
            String[] accounts = data == null ? null : data.getStringArrayExtra(key);
            if(accounts != null){
            	((EldeVexApplication)this.getApplication()).getJavaScriptInterface().setGmailAddresses(accounts);
            }
            break;
        }
    }
    
    /**
     * Build.VERSION.SDK is a string and is parsed here. From API 14 on accounts are read
     * synchronously; before that the login helper answers later through onActivityResult.
     */
    public void retrieveGmailAccounts(){
		if(Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			this.retrieveGmailAccountsFromAccountManager();
		} else {
			// The result comes back in onActivityResult tagged with REQUEST_CODE.
			GoogleLoginServiceHelper.getAccount(this, REQUEST_CODE, true);
		}
	}
	
	// AccountManager is reached by reflection so the class still loads on older platforms.
	private void retrieveGmailAccountsFromAccountManager(){
		try{
			Class<?> accountManagerClass = Class.forName("android.accounts.AccountManager");
			
			// ACCOUNT_SERVICE is read as a public field through this activity's class, which
			// inherits it from Context.
			Field serviceField = this.getClass().getField("ACCOUNT_SERVICE");
			String accountService = (String) serviceField.get(this);
			
			// AccountManager's getAccounts returns accounts of every type, so the names passed on
			// are not limited to Google accounts.
			Object accountManager = accountManagerClass.cast(this.getSystemService(accountService));
			
			Method getAccountsMethod = accountManagerClass.getMethod("getAccounts");
			Object[] accounts = (Object[]) getAccountsMethod.invoke(accountManager);
			
			if(accounts != null){
				Class<?> accountClass = Class.forName("android.accounts.Account");
				Field nameField = accountClass.getField("name");
				// One name per account, at the same index as in the returned array.
				String[] gmailAddresses = new String[accounts.length];
				
				for(int i = 0; i < accounts.length; i++){
					Object account = accountClass.cast(accounts[i]);
					gmailAddresses[i] = (String) nameField.get(account);
				}
				
				((EldeVexApplication)this.getApplication()).getJavaScriptInterface().setGmailAddresses(gmailAddresses);
			}
		}catch(Exception e){
			Log.e("MainActivty#retrieveGmailAccountsFromAccountManager", "Error retrieving email address");
			e.printStackTrace();
		}
	}
    	
	private void initalizeTrackers(){
		try{
			// Pairs with activityStop in onStop; onStart calls this method on every start.
			EasyTracker.getInstance().activityStart(this);
			
			if(initialRun){
				EldeVexAnalyticsUtil psaUtil = EldeVexAnalyticsUtil.getInstance(getApplicationContext());
				psaUtil.trackEvent("39|1", null);
				psaUtil.dispatch(null, null);
			}
		}catch(Exception e){
			LogUtil.e("EulaActivity#initializeTrackers", "Error initializing GA!", this.getApplicationContext());
			e.printStackTrace();
			if(initialRun){
				EldeVexAnalyticsUtil psaUtil = EldeVexAnalyticsUtil.getInstance(getApplicationContext());
				psaUtil.trackEvent("39|0", null);
				psaUtil.dispatch(null, null);
			}
		}
		
		// Reset whatever happened above, so the first-run event goes out at most once.
		initialRun = false;
	}
	
	private void initalizeWebviewExtras(WebView webview){
		// High render priority and no caching apply to the shared WebView for as long as it lives.
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Page navigation is handled by DialogUtil's client, tagged "WebView".
		webview.setWebViewClient(new DialogUtil.CustomWebViewClient(this, "WebView"));
		
		webview.setWebChromeClient(new WebChromeClient() {
        	  // Maps console levels to Log levels: debug, error and warning get their own level,
        	  // and everything else goes to info. Returning true marks the message as handled.
        	  public boolean onConsoleMessage(ConsoleMessage cm) {
        		    ConsoleMessage.MessageLevel messageLevel = cm.messageLevel();
        		    if(messageLevel == ConsoleMessage.MessageLevel.DEBUG){
        		    	Log.d("WebView#onConsoleMessage", cm.message() + " -- On line --> " + cm.lineNumber() + " of source ID -->" + cm.sourceId());
        		    } else if(messageLevel == ConsoleMessage.MessageLevel.ERROR){
        		    	Log.e("WebView#onConsoleMessage", cm.message() + " -- On line --> " + cm.lineNumber() + " of source ID -->" + cm.sourceId());
        		    } else if(messageLevel == ConsoleMessage.MessageLevel.WARNING){
        		    	Log.w("WebView#onConsoleMessage", cm.message() + " -- On line --> " + cm.lineNumber() + " of source ID -->" + cm.sourceId());
        		    } else {
        		    	Log.i("WebView#onConsoleMessage", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        		    }
        		    
        		    return true;
        	  }
        	  
        	  // When a script closes a window, the JavaScript interface's dialog WebView reference
        	  // is cleared.
        	  public void onCloseWindow (WebView window){
        		  ((EldeVexApplication)EulaActivity.this.getApplicationContext()).getJavaScriptInterface().setDialogWebView(null);
        	  }
       });
	}
	
	public void parseMenus(){
		// Cleared first, so a null or empty stored string leaves the menu empty.
		menuitems.clear();
        String menuItemsString = PreferenceService.getMenuString(this);
        
        if(!Text.isNull(menuItemsString)){
        	try {
				// Expects an object whose "menuItems" array holds items with iconPath, captionText
				// and orderId. A missing key throws JSONException, and items parsed before it stay
				// in the list.
				JSONArray menuJSONARRAY = new JSONObject(menuItemsString).getJSONArray("menuItems");
				
				for(int k = 0; k < menuJSONARRAY.length(); k++){
					JSONObject currentItem = menuJSONARRAY.getJSONObject(k);
					String iconPath = currentItem.getString("iconPath");
					BitmapDrawable iconBitmapDrawable = null;
					
					if(!Text.isNull(iconPath)){
						// iconPath is appended straight after "/uiAssets", so it needs a leading
						// slash; "/img/a.png" resolves to uiAssets/img/a.png under the files
						// directory.
						Bitmap iconBitmap = BitmapFactory.decodeFile(this.getFilesDir().getPath() + "/uiAssets" + iconPath);
					
						// An undecodable or missing file leaves the item without an icon instead
						// of failing.
						if(iconBitmap != null){
							iconBitmapDrawable = new BitmapDrawable(this.getResources(), iconBitmap);
						}
					}
					
					CustomMenuItems customMenuItem = new CustomMenuItems(currentItem.getInt("orderId"), currentItem.getString("captionText"), iconBitmapDrawable);
					menuitems.add(customMenuItem);
				}
			} catch (JSONException e) {
				Log.e("MainAcitivy#parseMenus", "Error creating menu items from JSON");
				e.printStackTrace();
			}
        }
	}
	
	public boolean onPrepareOptionsMenu (Menu menu){
		menu.clear();
		for(CustomMenuItems currentItem : menuitems){
			// Group 1, id orderId plus 7, and orderId as sort order; e.g. orderId 2 gives item id
			// 9 at order position 2.
			MenuItem menuItem = menu.add(1, (currentItem.getOrderID() + 7), currentItem.getOrderID(), currentItem.getText());
			BitmapDrawable icon = currentItem.getIcon();
			
			if(icon != null){
				menuItem.setIcon(icon);
			} else {
				menuItem.setIcon(null);
			}
		}
	
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		((EldeVexApplication)this.getApplication()).getJavaScriptInterface().notifyOptionMenuItemSelectedCB(item.getTitle().toString());
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		// Trackers start before the callback so first-run events are sent early.
		this.initalizeTrackers();
		if(!this.onCreateWasCalled()){
			((EldeVexApplication)getApplicationContext()).getJavaScriptInterface().callBackOnStart();
    	}else{
    		Log.i("EulaActivity#onStart", "Not calling the onResume callback");
    	    this.setOnCreateWasCalled(false);
    	    
    	    //Call this if in initial load. If not, checkForNotification call is in onNewIntent
    	    Intent launchIntent = getIntent();
    		if(launchIntent != null){
    			this.checkForNotification(launchIntent);
    		}
    	}
		
		iab2Helper.toDoOnStart();
		
		super.onStart();
	}
	
	@Override
    protected void onPause(){
    	// The event is sent only when the preference equals "false" ignoring case and no error
    	// exit is in progress; any other value sends nothing.
    	if(Text.equalsIgnoreCase(PreferenceService.isEulaAccepted(this), "false") && !exitingOnError){
    		Log.i("EulaActivity#onBackPressed", "Tracking: 44|1");
			EldeVexAnalyticsUtil psaUtil = EldeVexAnalyticsUtil.getInstance(getApplicationContext());
			psaUtil.trackEvent("44|1", null);
			psaUtil.dispatch(null, null);
    	}
    	
		super.onPause();
    }
	
	@Override
	protected void onStop() {
		// Ends the tracking session that initalizeTrackers began in onStart.
		EasyTracker.getInstance().activityStop(this);
		
		iab2Helper.toDoOnStop();
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(this);
		// Unregisters the same receiver instances onCreate registered; the tracker receiver is
		// removed once for all five of its filters.
		bcManager.unregisterReceiver(this.getFinishReciever());
		bcManager.unregisterReceiver(this.getFetchUIReciever());
		bcManager.unregisterReceiver(this.getMenuItemsReciever());
		bcManager.unregisterReceiver(this.getDismissDialogsReceiver());
		bcManager.unregisterReceiver(this.getRichDialogReceiver());
		bcManager.unregisterReceiver(this.getGoogleTrackerReciever());
		bcManager.unregisterReceiver(this.getGooglePlayReceiver());
		
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		// Detaches the shared WebView so a later activity instance can add it to its own layout.
		mainLayout.removeView(((EldeVexApplication)this.getApplication()).getJavaScriptInterface().getParentWebView());
		
		((EldeVexApplication)this.getApplication()).getDatabaseHelper().closeDatabase(getApplicationContext());
		
		iab2Helper.toDoOnDestroy();
		
		// The rich dialog is held by DialogUtil, not by this activity, so it is closed through
		// that class.
		if(DialogUtil.getRichDialog() != null){
			DialogUtil.dismiss();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		((EldeVexApplication)this.getApplication()).getJavaScriptInterface().goBack();
	}
	
	public void showInitializeErrorDialog(){
    	// Defaults to the generic network error text.
    	showInitializeErrorDialog(false);
    }
	
	/**
	 * May be called from worker threads, so the dialog is built and shown on the UI thread, while
	 * exitingOnError is set at once on the calling thread.
	 */
	public void showInitializeErrorDialog(boolean isNoPhoneNumberError){
		exitingOnError = true;
		String errorMessage;

        if(isNoPhoneNumberError) {
            errorMessage = getString(R.string.no_phone_number_error_message);
        } else {
            errorMessage = "Application can not initialize. Please check your network connection and try again later.";
        }
        final String finalMessage = errorMessage;
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The dialog is stored so dismissDialogs can close it if a dismiss broadcast
				// arrives first.
				setReusableAlertDialog(NotificationUtil.showInfoDialog("Initialization Error", finalMessage, "Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						setReusableAlertDialog(null);
						// Exit is the only button, so any path through this dialog ends the
						// activity.
						EulaActivity.this.finish();
					}
				}, EulaActivity.this));
				
				getReusableAlertDialog().show();
			}
		});
    }
	
	/**
	 * Closes every tracked dialog plus DialogUtil's rich dialog; DismissDialogsReceiver calls it
	 * when a dismissDialogsIntent broadcast arrives.
	 */
	private void dismissDialogs(){
		if(getReusableProgressDialog() != null){
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getReusableProgressDialog().dismiss();
				}
			});
			
	    	setReusableProgressDialog(null);
	    }
		
		if(getReusableAlertDialog() != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getReusableAlertDialog().dismiss();
				}
			});
			
	    	setReusableAlertDialog(null);
		}
		
		if(getReusableSplashDialog() != null){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					getReusableSplashDialog().dismiss();
				}
			});
			
	    	setReusableSplashDialog(null);
		}
		
		// The rich dialog reference lives in DialogUtil, so it is not cleared here.
		if(DialogUtil.getRichDialog() != null){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					DialogUtil.dismiss();
				}
			});
		}
	}
	
	public boolean onCreateWasCalled() {
		return onCreateWasCalled;
	}

	public void setOnCreateWasCalled(boolean onCreateWasCalled) {
		this.onCreateWasCalled = onCreateWasCalled;
	}

    private RichDialogReceiver getRichDialogReceiver() {
		return richDialogReceiver;
	}

	private void setRichDialogReceiver(RichDialogReceiver richDialogReciever) {
		this.richDialogReceiver = richDialogReciever;
	}

    private FinishReciever getFinishReciever() {
        return finishReciever;
    }

    private void setFinishReciever(FinishReciever finishReciever) {
        this.finishReciever = finishReciever;
    }
    
    private FetchUIReciever getFetchUIReciever() {
        return fetchUIReciever;
    }

    private void setFetchUIReciever(FetchUIReciever fetchUIReciever) {
        this.fetchUIReciever = fetchUIReciever;
    }
    
    private MenuItemsReciever getMenuItemsReciever(){
    	return menuItemsReceiver;
    }
    
    private void setMenuItemsReciever(MenuItemsReciever receiver){
    	menuItemsReceiver = receiver;
    }
    
    private GoogleTrackerReciever getGoogleTrackerReciever() {
        return googleTrackerReciever;
    }

    private void setGoogleTrackerReciever(GoogleTrackerReciever googleTrackerReciever) {
        this.googleTrackerReciever = googleTrackerReciever;
    }

	private GooglePlayReceiver getGooglePlayReceiver() {
		return googlePlayReciever;
	}

	private void setGooglePlayReceiver(GooglePlayReceiver googlePlayReceiver) {
		this.googlePlayReciever = googlePlayReceiver;
	}
	
	private ProgressDialog getReusableProgressDialog(){
		return reusableProgressDialog;
	}
	
	private void setReusableProgressDialog(ProgressDialog reusableProgressDialog){
		this.reusableProgressDialog = reusableProgressDialog;
	}
	
	private void setReusableSplashDialog(SplashDialog reusableSplashDialog) {
		this.reusableSplashDialog = reusableSplashDialog;
	}
	
	private SplashDialog getReusableSplashDialog(){
		return reusableSplashDialog;
	}
	
	private DismissDialogsReceiver getDismissDialogsReceiver() {
		return dismissDialogsReceiver;
	}

	private void setDismissDialogsReceiver(DismissDialogsReceiver dismissDialogsReceiver) {
		this.dismissDialogsReceiver = dismissDialogsReceiver;
	}
	
	private AlertDialog getReusableAlertDialog(){
		return reusableAlertDialog;
	}
	
	private void setReusableAlertDialog(AlertDialog reusableAlertDialog){
		this.reusableAlertDialog = reusableAlertDialog;
	}
	
	/**
	 * Branches on the "iab_intent_action" extra, compared ignoring case: purchase, check and
	 * cancel drive the billing helper, while change and error forward purchase data or error text
	 * to JavaScript. Other values are ignored.
	 */
	private class GooglePlayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getStringExtra("iab_intent_action");
			LogUtil.i("EulaActivity.GooglePlayReceiver#onReceive", "Action: " + intentAction, EulaActivity.this);
			if(Text.equalsIgnoreCase(intentAction, IABConstants.ACTION_PURCHASE)){
				iab2Helper.buyItem(intent.getStringExtra("product_sku"), intent.getStringExtra("payload"));
			}else if(Text.equalsIgnoreCase(intentAction, IABConstants.ACTION_CHECK)){
				iab2Helper.restoreTransactions();
			}else if(Text.equalsIgnoreCase(intentAction, IABConstants.ACTION_CANCEL)){
				iab2Helper.editSubscriptions();
			}else if(Text.equalsIgnoreCase(intentAction, IABConstants.ACTION_CHANGE)){
				 ((EldeVexApplication)EulaActivity.this.getApplicationContext()).getJavaScriptInterface().purchaseStateChangedCB(intent.getStringExtra("purchase_json"), intent.getStringExtra("signature"));
			}else if(Text.equalsIgnoreCase(intentAction, IABConstants.ACTION_ERROR)){
				 ((EldeVexApplication)EulaActivity.this.getApplicationContext()).getJavaScriptInterface().onInAppBillingErrorCB(intent.getStringExtra("error"));
			}
		}
	}
	
	private class GoogleTrackerReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Events go to the default tracker of the shared Google Analytics instance, looked up
			// on each broadcast.
			GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(getApplicationContext());
			Tracker tracker = gaInstance.getDefaultTracker();
			
			String intentAction = intent.getAction();
			if(Text.equals(intentAction, "trackEventIntent")) {
				String categoryName = intent.getStringExtra("categoryName");
				String actionName = intent.getStringExtra("actionName");
				String label = intent.getStringExtra("label");
				// A missing value extra counts as 0.
				long value = intent.getLongExtra("value", 0);
				
				tracker.sendEvent(categoryName, actionName, label, value);
				
			} else if(Text.equals(intentAction, "trackPageIntent")) {
				String pagePath = intent.getStringExtra("pagePath");

				tracker.sendView(pagePath);
				
			} else if(Text.equals(intentAction, "setReferrerIntent")) {
				String referrerURL = intent.getStringExtra("referrerURL");
				
				tracker.setReferrer(referrerURL);
			} else if(Text.equals(intentAction, "setGAPurchaseIntent")){
				String purchaseId = intent.getStringExtra("purchaseIdExtra");
				long purchaseAmount = intent.getLongExtra("purchaseAmountExtra", 0);
				String orderAffilitation = intent.getStringExtra("orderAffilitationExtra");
				String productSKU = intent.getStringExtra("productSKUExtra");
				String productName = intent.getStringExtra("productNameExtra");
				String productCategory = intent.getStringExtra("productCategoryExtra");
				
				// The purchase amount serves both as the order total and as the price of a single
				// item, with tax and shipping set to zero.
				Transaction transaction = new Transaction.Builder(purchaseId, purchaseAmount)
				    .setAffiliation(orderAffilitation)
				    .setTotalTaxInMicros(0)
				    .setShippingCostInMicros(0)
				    .build();
				
				transaction.addItem(new Transaction.Item.Builder(productSKU, productName, purchaseAmount, 1)
				    .setProductCategory(productCategory)
				    .build());
				
				tracker.sendTransaction(transaction);	
			}
		}
	}
	
	private class RichDialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An html extra takes precedence over url; when both are empty nothing is shown.
			if(!Text.isNull(intent.getStringExtra("html"))){
				Dialog htmlDialog = DialogUtil.createRichDialogHtml(EulaActivity.this, intent.getStringExtra("html"));
				
				if(htmlDialog != null && EulaActivity.this != null){
					htmlDialog.show();
				} else {
					LogUtil.e("EulaActivity#RichDialogReceiver", "Null object returned from createRichDialogHtml attempting to create Dialog in RichDialogReceiver. Thought to be caused by null context being used", context);
				}
			}else if(!Text.isNull(intent.getStringExtra("url"))){
				// The optional script extra is passed along with the URL.
				Dialog urlDialog = DialogUtil.createRichDialogUrl(EulaActivity.this, intent.getStringExtra("url"), intent.getStringExtra("script"));
				
				if(urlDialog != null && EulaActivity.this != null){
					urlDialog.show();
				} else {
					LogUtil.e("EulaActivity#RichDialogReceiver", "Null object returned from createRichDialogUrl attempting to create Dialog in RichDialogReceiver. Thought to be caused by null context being used", context);
				}
			}
		}
	}

    private class FetchUIReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A missing extra gives 0, so only index.htm being absent triggers a download.
        	loadUI(intent.getIntExtra("fetchUIUpdateExtra", 0));
        }
    }

    private class MenuItemsReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        		// Rebuilds the list; the visible menu changes the next time onPrepareOptionsMenu
        		// runs.
        		parseMenus();
        }
    }

    private class FinishReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends the whole task to the background; the activity stays alive and is not
            // finished.
            moveTaskToBack(true);
        }
    }

    private class DismissDialogsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismissal happens on the UI thread through the posts inside dismissDialogs.
            dismissDialogs();
        }
    }
}
