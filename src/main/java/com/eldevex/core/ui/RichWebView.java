/*
 * A WebView subclass preset for pages that use JavaScript and DOM storage and can reach content
 * URLs, with zoom, scrollbars, caching and text selection turned off. Page console output is
 * routed to matching Android log levels. An optional script is loaded after each page finishes
 * when DialogUtil allows it. The first JavaScriptInterface added is kept in jsi, and
 * overrideUrlLoading hands links to other apps through an ACTION_VIEW intent.
 */
package com.eldevex.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.util.DialogUtil;

import java.lang.reflect.Method;

public class RichWebView extends WebView {

	protected JavaScriptInterface jsi;

	public RichWebView(Context ctx) {
		// Delegates with an empty script string; whether onPageFinished then loads anything is
		// decided by Text.isNull.
		this(ctx, "");
	}

	/**
	 * NewApi lint is silenced because each newer-API call below is guarded by an SDK_INT check at
	 * run time.
	 */
	@SuppressLint("NewApi")
	public RichWebView(final Context ctx, final String javaScriptToRun) {

		super(ctx);

		WebSettings settings = getSettings();
		
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// LOAD_NO_CACHE sends every load to the network instead of using cached copies.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setPluginState(WebSettings.PluginState.ON);
		/*
		 * Allow access to content URLs; older API levels need reflection.
		 */

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setAllowContentAccess(true);
			LogUtil.i ("RichWebView#RichWebView", "getAllowContentAccess: " + settings.getAllowContentAccess(), getContext());
		}
		else {
			try {
				// getDeclaredMethod sees only methods declared on the runtime settings class
				// itself, not inherited ones. If the method is missing there, the exception
				// reaches the catch below and only a warning is logged.
				Class<?> settingsClass = settings.getClass();
				Method method = settingsClass.getDeclaredMethod("setAllowContentAccess", boolean.class);
				method.setAccessible(true);
				method.invoke(settings, true);

				// Check that it really has been enabled.
				method = settingsClass.getDeclaredMethod("getAllowContentAccess");
				method.setAccessible(true);
				// Reading the value back shows whether the reflective call took effect; the result
				// is only logged.
				Boolean result = (Boolean)method.invoke(settings);
				LogUtil.i ("RichWebView#RichWebView", "getAllowContentAccess: " + result, getContext());
			}
			catch (Exception e) {
				// There are more exception types but let's just catch them all.
				LogUtil.w ("RichWebView#RichWebView", "Cannot set access OK to content URLs.", getContext());
			}                                     

		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// From API 16 on, scripts in a file: page may not read other file: URLs or content
			// from any origin. Loading files stays allowed by setAllowFileAccess above.
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		/*
		 * Enables HTML5 'localstorage'.
		 */
		settings.setDomStorageEnabled(true);

		settings.setSaveFormData(false);
		settings.setSavePassword(false);

		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		// A transparent background lets the parent view show through behind the page.
		this.setBackgroundColor(Color.TRANSPARENT);

		WebChromeClient chromeClient = new WebChromeClient() {        	

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				ConsoleMessage.MessageLevel messageLevel = cm.messageLevel();
				if(messageLevel == ConsoleMessage.MessageLevel.DEBUG) {
					Log.d("DialogWebView#onConsoleMessage", 
							cm.message() + " -- " +
							"On line --> " + cm.lineNumber() + " of source ID --> " + cm.sourceId());
				} else if (messageLevel == ConsoleMessage.MessageLevel.ERROR) {
					Log.e("DialogWebView#onConsoleMessage", 
							cm.message() + " -- " +
							"On line --> " + cm.lineNumber() + " of source ID --> " + cm.sourceId());
				} else if (messageLevel == ConsoleMessage.MessageLevel.WARNING) {
					Log.w("DialogWebView#onConsoleMessage", 
							cm.message() + " -- " +
							"On line --> " + cm.lineNumber() + " of source ID --> " + cm.sourceId());
				} else {
					// Levels not matched above, such as LOG and TIP, are logged at info level.
					Log.i("DialogWebView#onConsoleMessage",
							cm.message() + " -- " +
							"From line " + cm.lineNumber() + " of " + cm.sourceId());
				}

				// Returning true marks the message as handled, so WebView does not log it again.
				return true;
			}
		};

		this.setWebChromeClient(chromeClient);

		/*
		 * Runs the given JavaScript once the page has finished loading,
		 * when sending back the HTML is enabled.
		 */
		WebViewClient webViewClient = new DialogUtil.CustomWebViewClient(ctx, "RichWebView") {
			// Replaces the parent client's onPageFinished without calling super. loadUrl treats
			// javaScriptToRun as a URL, so a script must be given in javascript: form to run in
			// the loaded page.
			@Override
			public void onPageFinished(WebView view, String url) {
				if(DialogUtil.shouldSendBackHtml() && !Text.isNull(javaScriptToRun)) {
					view.loadUrl(javaScriptToRun);
				}
			}

		};

		this.setWebViewClient(webViewClient);

		/*
		 * Disables text highlighting
		 */
		this.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				// Consuming the long click stops WebView from starting text selection.
				return true;
			}

		});

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lp);

	}

	@Override
	public void addJavascriptInterface(Object object, String name) {
		// Registering with super first exposes every object to pages. jsi keeps only the first
		// JavaScriptInterface seen, and later ones do not replace it.
		super.addJavascriptInterface(object, name);
		if (jsi == null && object instanceof JavaScriptInterface) {
			jsi = (JavaScriptInterface) object;
		}
	}

	protected void overrideUrlLoading(Uri uri, String url) {
		String scheme = uri.getScheme();
		/*
		 * Map the custom "ps"/"pss" schemes to http/https so that
		 * Android's internal resolver can process the link.
		 */
		if(scheme.equalsIgnoreCase("ps") || scheme.equalsIgnoreCase("pss")) {
			Uri.Builder builder = uri.buildUpon();
			builder.scheme((scheme.equalsIgnoreCase("ps"))?"http":"https");
			uri = builder.build(); 
		}
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// FLAG_ACTIVITY_NEW_TASK lets the activity start from a Context that is not an Activity.
		// If no app handles the URI, startActivity throws ActivityNotFoundException, which is not
		// caught here.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(i);
	}

}
