package com.eldevex.core.util;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevex.core.R;
import com.eldevex.core.service.preference.PreferenceService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * The Util class for Toasts.
 */
public class ToastUtil
{	
	/**
	 * Shared WebView that prepareToast builds once and every rich toast reuses; its RelativeLayout
	 * parent is what gets set as the toast view.
	 */
	private static WebView webView;
	/**
	 * Builds a call blocked toast around a WebView. The toast is never shown.
	 */
	public static void showCallBlockedToast(Context context)
	{
		Toast toast = new Toast(context);
		
		// create a web view to view the image
        final WebView webView = new WebView(context);
        
        // configure webview
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
		
        // some toast attributes
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
        toast.setView(webView);
        toast.setDuration(Toast.LENGTH_LONG);
        
        boolean notify = true;
        
        if(!notify)
        	toast.show();
	}
	
	
	/**
	 * Shows caller ID toast on the call screen.
	 */
	public static void showCidToast(String rowText, Context context, int duration)
	{		
		// The caller's duration is ignored here; a fixed 3 is passed, so the caller ID toast is
		// always queued three times.
		showCallScreenToast(rowText, context, 3);
	}
	
	
	/**
	 * Displays the caller ID for an incoming call on top of the call screen. Derives its layout from a
	 * predefined XML file.
	 *
	 * @param context The Context to use when inflating the UI and displaying the toast.
	 */
	public static void showCallScreenToast(String rowText, Context context, int repeatCount)
	{
		LayoutInflater inflator = LayoutInflater.from(context);
		
		// Inflated with a null root because the toast supplies its own window for the view.
		View view = inflator.inflate(R.layout.caller_id_toast, null);
		
		ImageView image = (ImageView) view.findViewById(R.id.toastIcon);
		image.setImageResource(R.drawable.main_icon);
		TextView text = (TextView) view.findViewById(R.id.toastText);
		text.setText(rowText);
		
		// Each pass queues one more LENGTH_SHORT toast with the same view: 3 gives three short
		// toasts back to back, and zero or less shows nothing.
		for (int i = 0; i < repeatCount; i++)
		{
			Toast toast = Toast.makeText(context, rowText, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
			toast.setView(view);
			toast.show();
		}
	}

	/**
	 * Template based toast handling.
	 */
	public void showCallerIdToast(Context context)
	{
		LayoutInflater inflator = LayoutInflater.from(context);
		Toast toast = new Toast(context);

		View view = inflator.inflate(R.layout.caller_id_toast_webview, null);
		WebView webView = (WebView) view.findViewById(R.id.CID_Toast_WebView);
		// The stored template preference is loaded as a URL, not as HTML content.
		webView.loadUrl(PreferenceService.getCallerIdToastTemplate(context));

		toast.setView(view);
		toast.show();
	}
	
	/**
	 * Shows HTML content in the shared WebView. Gravity 1, 2 and 3 mean top, middle and bottom;
	 * the WebView is created on first use.
	 */
	public static void showRichToast(Context context, String content, int gravity)
	{
		/** Create the rich toast by pushing a HTML string directly. */
		if(webView == null)
			prepareToast(context);
		
		// map the gravity (1-top, 2-middle, 3-bottom); anything else gives no vertical gravity
		int toastGravity = Gravity.NO_GRAVITY;
		if(gravity == 1)
			toastGravity = Gravity.TOP;
		else if(gravity == 2)
			toastGravity = Gravity.CENTER;
		else if(gravity == 3)
			toastGravity = Gravity.BOTTOM;
		
		// create new toast every time we call this method
		Toast toast = new Toast(context);			
		
		// load the new content in the WebView
		String baseUrl = "file://" + context.getFilesDir().getPath() + "/uiAssets/";
		webView.loadDataWithBaseURL(baseUrl,
									content, 
									"text/html", 
									"utf-8", 
									null);

        // some toast attributes
        toast.setGravity(toastGravity|Gravity.CENTER_HORIZONTAL, 0, 0);
        
        // set the view
        toast.getView();
        // The cast relies on prepareToast having added the WebView to a RelativeLayout; that
        // parent, not the WebView itself, becomes the toast view.
        toast.setView((RelativeLayout) webView.getParent());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();	
	}
	
	/**
	 * A missing or unreadable file leaves html empty, and an empty toast is still shown.
	 */
	public static void showRichToastFromFile(Context context, String filePath, int gravity)
	{
		/** Read the HTML string from file and call showRichToast. */
		File htmlFile = new File(filePath);
        String html = "";        

        try
        {
            if(htmlFile.exists())
            {
                BufferedReader br = new BufferedReader(new FileReader(htmlFile));

                String nextLine;
                StringBuilder sb = new StringBuilder();
                
                nextLine = br.readLine();
                
                while(nextLine != null) 
                {
                	sb.append(nextLine);
                    nextLine = br.readLine();
                    // Lines are rejoined with '\n' only between them, so a trailing newline in the
                    // file is dropped.
                    if(nextLine != null)
                    	sb.append('\n');
                }

                br.close();
                html = sb.toString();                 
            }
            else
            	Log.e("ToastUtil#showRichToastFromFile", "Can't find the toast file!");
        } 
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }       
        
        // call showRichToast
        showRichToast(context, html, gravity);
	}
	
	/**
	 * Builds the shared WebView only on the first call. Later calls return the existing view and
	 * ignore their context.
	 */
	public static WebView prepareToast(Context context)
	{
		if(webView == null)
		{
			// create a new web view to hold the toast
	        webView = new WebView(context);	        
	        
	        // configure webview
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.getSettings().setLoadsImagesAutomatically(true);
	        webView.getSettings().setAllowFileAccess(true);
	        webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			// make it transparent to match the android toast style
	        webView.setBackgroundColor(Color.TRANSPARENT);
			
			// this is important to get the links working
	        webView.setWebViewClient(new WebViewClient() 
	        {
	        	@Override
	        	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	        	{    		
	        		// http, https and file links load in the WebView; any other scheme is overridden
	        		Uri uri = Uri.parse(url);
	        		String scheme = uri.getScheme();
	        		if(scheme.equalsIgnoreCase("http") ||
	        		   scheme.equalsIgnoreCase("https") ||
	        		   scheme.equalsIgnoreCase("file"))
	        		{
	        			// Returning false lets the WebView load http, https and file links itself;
	        			// returning true consumes any other scheme, so such links do nothing.
	        			return false;
	        		}
	        		return true;
	        	}
	        });
	        
	        // the parent Relative layout
	        RelativeLayout relLayout = new RelativeLayout(context);
			
	        // web view layout params
	        ViewGroup.LayoutParams wrapContent = new ViewGroup.LayoutParams(
	    			ViewGroup.LayoutParams.WRAP_CONTENT,
	    			ViewGroup.LayoutParams.WRAP_CONTENT);
	        
	        // use web view layout params
	        relLayout.setLayoutParams(wrapContent);
	        // A view can have only one parent, so this is done once, at creation.
	        relLayout.addView(webView);
		}
		
		return webView;
	}
	
	/**
	 * Does nothing until prepareToast has created the WebView.
	 */
	public static void clearWebViewCache()
	{
		if(webView != null)
			webView.clearCache(true);
	}
}
