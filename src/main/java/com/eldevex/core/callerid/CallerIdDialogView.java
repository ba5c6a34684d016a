/*
 * Builds a centred dialog from a JSON string, with an optional title, body, list of rows and up to
 * three buttons. The dialog is stacked on the service's full-screen overlay. Clicks are posted to
 * the main looper. Each can run a function on the attached WebView, and only names that pass
 * isCallbackName are used. Buttons then close the dialog when their action is "close". Rows close
 * it after every click. Closing goes through the parent overlay, whether it starts from the close
 * button, the back key or a touch outside.
 */
package com.eldevex.core.callerid;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Centred, focusable dialog built from JSON and stacked on the full-screen overlay. Button and row
 * clicks can call functions under com.eldevex.nativecb in the attached WebView.
 */
public class CallerIdDialogView extends OverlayView {

	public static final String openAppAction = "com.eldevex.android.openApplication";
	public static final String openAppPackageName = "com.eldevex.android.packageName";
	public static final String openAdUrl = "com.eldevex.android.adUrl";

	boolean onCreateCalled = false;
	boolean urlCalled = false;
	
	/**
	 * May stay null; then every callback is skipped while button actions and row closing still
	 * happen.
	 */
	private WebView webView;
	
	private JSONObject contents;
	
	public CallerIdDialogView(CallerIdService service, int layoutId) {
		super(service, R.layout.activity_caller_id_v2);
		this.setLongClickable(false);
		load();
		refresh();
	}

	/**
	 * Requires the service's current overlay to be a CallerIdViewV2, since it is cast and the
	 * dialog adds itself there before its contents are filled.
	 */
	public CallerIdDialogView(String jsonObjString, WebView webview){
		this(CallerIdService.getInstance(), R.layout.activity_caller_id_v2);
		
		CallerIdViewV2 parent = (CallerIdViewV2) CallerIdService.getOverlayView();
		parent.addDialog(this);
		webView = webview;
		updateContents(jsonObjString);
	}
	
	/**
	 * A button object must have text, callback and action. If any is missing, getString throws,
	 * and the sections after it keep their layout defaults, because the catch skips the rest.
	 */
	private void updateContents(String jsonObjString) {
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		
		try {
			Button btnClose = (Button) findViewById(R.id.dialogCloseButton);
			btnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeThisDialog();
				}
			});
			
			// The close button's label is drawn with this bundled glyph font.
			Typeface glyph_font = Typeface.createFromAsset(getContext().getAssets(),
					"fonts/EldeVex.ttf");
			btnClose.setTypeface(glyph_font);
			
			contents = new JSONObject(jsonObjString);
			
			// Init views
			TextView textView = (TextView) findViewById(R.id.dialogTitleView);
			Log.i("CallerIdDialogView#updateContents", "contents: " + contents);
			// A missing title keeps the layout's own text, whereas a missing body or list is
			// hidden.
			if(contents.has("title")) {
				textView.setText(Html.fromHtml(contents.getString("title")));
				Log.i("CallerIdDialogView#updateContents", "Adding title.");
			} else {
				Log.i("CallerIdDialogView#updateContents", "No title.");
			}
			
			textView = (TextView) findViewById(R.id.dialogBodyText);
			if(contents.has("body")) {
				textView.setText(Html.fromHtml(contents.getString("body")));
				Log.i("CallerIdDialogView#updateContents", "Adding body.");
			} else {
				textView.setVisibility(View.GONE);
				Log.i("CallerIdDialogView#updateContents", "No body.");
			}
			
			ListView list = (ListView) findViewById(R.id.dialogListView);
			if(contents.has("list")){
				list.setVisibility(View.VISIBLE);
				JSONArray listArray = contents.getJSONArray("list");
				// Copies the array into an object array for the adapter; an element that is not an
				// object makes getJSONObject throw.
				JSONObject[] listItems = new JSONObject[listArray.length()];
				for(int i = 0; i < listArray.length(); i++){
					listItems[i] = listArray.getJSONObject(i);
				}
				JSONArrayAdapter adapter = new JSONArrayAdapter(listItems, getContext());
				list.setAdapter(adapter);
				Log.i("CallerIdDialogView#updateContents", "Adding list.");
			} else {
				list.setVisibility(View.GONE);
				Log.i("CallerIdDialogView#updateContents", "No list.");
			}
			
			// The positive label is set as plain text; the neutral and negative labels go through
			// Html.fromHtml.
			Button pButton = (Button) findViewById(R.id.positiveButton);
			if(contents.has("button_positive")){
				final JSONObject positive_contents = contents.getJSONObject("button_positive"); // TODO - make a dialog button container
				final String pButtonText = positive_contents.getString("text");
				final String pButtonCallback = positive_contents.getString("callback");
				final String pButtonAction = positive_contents.getString("action");
				pButton.setText(pButtonText);
				pButton.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						// The click only posts the work; the callback and action run on a later
						// main-looper pass.
						Handler h = new Handler(getContext().getMainLooper());
						h.post(new Runnable(){
							@Override
							public void run(){
								Log.i("CallerIdDialogView.updateContents#positiveButton", 
										"Clicked. Sending callback: " + pButtonCallback + 
										" and performing action: "+ pButtonAction);
								
								//conditionally call the callback
								if ( webView != null && !Text.equals( pButtonCallback , "none") && !Text.isNull( pButtonCallback ) && isCallbackName( pButtonCallback )){
									// isCallbackName admits only a dotted identifier, so the URL
									// stays a plain call. Example: "onOk" gives
									// javascript:com.eldevex.nativecb.onOk();.
									webView.loadUrl( "javascript:com.eldevex.nativecb." + 
											pButtonCallback + "();");
								}
								
								//conditionally take default action
								if ( !Text.equalsIgnoreCase( pButtonAction , "none" ) && !Text.isNull( pButtonAction )){
									// Case-insensitive; "close" is the only action that does
									// anything, so any other value is a no-op.
									if ( Text.equalsIgnoreCase( pButtonAction , "close" )){
										closeThisDialog();
									}
								}
								
							}
						});
					}
				});
			} else {
				pButton.setVisibility(View.GONE);
				Log.i("CallerIdDialogView#updateContents", "No button_positive");
			}
			
			Button nButton = (Button) findViewById(R.id.neutralButton);
			if(contents.has("button_neutral")){
				final JSONObject neut_contents = contents.getJSONObject("button_neutral");
				final String nButtonText = neut_contents.getString("text");
				final String nButtonCallback = neut_contents.getString("callback");
				final String nButtonAction = neut_contents.getString("action");
				nButton.setText(Html.fromHtml(nButtonText));
				nButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Handler h = new Handler(getContext().getMainLooper());
						h.post(new Runnable(){
							@Override
							public void run(){
								Log.i("CallerIdDialogView.updateContents#neutralButton", 
										"Clicked. Sending callback: " + nButtonCallback + 
										" and performing action: "+ nButtonAction);
								
								//conditionally call the callback
								if ( webView != null && !Text.equals( nButtonCallback , "none") && !Text.isNull( nButtonCallback ) && isCallbackName( nButtonCallback )){
									// Same rules as the positive button: null WebView, "none",
									// null or a name rejected by isCallbackName all skip the call.
									webView.loadUrl( "javascript:com.eldevex.nativecb." + 
											nButtonCallback + "();");
								}
								
								//conditionally take default action
								if ( !Text.equalsIgnoreCase( nButtonAction , "none" ) && !Text.isNull( nButtonAction )){
									// Only "close", in any case, dismisses the dialog.
									if ( Text.equalsIgnoreCase( nButtonAction , "close" )){
										closeThisDialog();
									}
								}
								
							}
						});
					}
				});
			} else {
				nButton.setVisibility(View.GONE);
				Log.i("CallerIdDialogView#updateContents", "No button_neutral");
			}
			
			Button negativeButton = (Button) findViewById(R.id.negativeButton);
			if(contents.has("button_negative")){
				final JSONObject neg_contents = contents.getJSONObject("button_negative");
				final String negButtonText = neg_contents.getString("text");
				final String negButtonCallback = neg_contents.getString("callback");
				final String negButtonAction = neg_contents.getString("action");
				negativeButton.setText(Html.fromHtml(negButtonText));
				negativeButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Handler h = new Handler(getContext().getMainLooper());
						h.post(new Runnable(){
							@Override
							public void run(){
								Log.i("CallerIdDialogView.updateContents#negativeButton", 
										"Clicked. Sending callback: " + negButtonCallback + 
										" and performing action: "+ negButtonAction);
								
								//conditionally call the callback
								if ( webView != null && !Text.equals( negButtonCallback , "none") && !Text.isNull( negButtonCallback ) && isCallbackName( negButtonCallback )){
									// Same callback rules as the other buttons.
									webView.loadUrl( "javascript:com.eldevex.nativecb." + 
											negButtonCallback + "();");
								}
								
								//conditionally take default action
								if ( !Text.equalsIgnoreCase( negButtonAction , "none" ) && !Text.isNull( negButtonAction )){
									// Only "close", in any case, dismisses the dialog.
									if ( Text.equalsIgnoreCase( negButtonAction , "close" )){
										closeThisDialog();
									}
								}
								
							}
						});
						
					}
				});
			} else {
				negativeButton.setVisibility(View.GONE);
				Log.i("CallerIdDialogView#updateContents", "No button_negative");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs even when parsing failed, so a partially filled dialog is still shown.
		refresh();
	}
	
	@Override
	protected void onInflateView() {
		this.setPadding( 0, 0, 0, 0 );
		// Set here but not read elsewhere in this class.
		onCreateCalled = true;
		
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	
		
	}

	@Override
	protected void setupLayoutParams() {
		super.setupLayoutParams();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Clearing NOT_FOCUSABLE lets the window receive key events, which the back-key handling
		// below depends on.
		layoutParams.flags = layoutParams.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	}
	
	@Override
	public int getLayoutGravity(){
		return Gravity.CENTER;
	}

	/**
	 * Is called when the user presses outside the actual view, i.e. on the
	 * background.
	 * 
	 * @param e touch event to handle
	 * @see android.view.WindowManager.LayoutParams#FLAG_WATCH_OUTSIDE_TOUCH
	 */
	@Override
	protected void onTouchEvent_Outside(MotionEvent e) {
		// Any touch outside the dialog dismisses it, the same as the close button.
		closeThisDialog();
	}

	/**
	 * Same precondition as the JSON constructor: the current overlay must be a CallerIdViewV2.
	 */
	public void closeThisDialog() {
		CallerIdViewV2 parent = (CallerIdViewV2) CallerIdService.getOverlayView();
		parent.removeDialogView(this);
	}
	
	public void setWebView(WebView webview) {
		this.webView = webview;
	}
	
	/**
	 * Accepts only dotted Java identifiers. The -1 limit keeps empty parts, so "a.", ".a" and
	 * "a..b" fail. Example: "ui.onOk" passes, while "onOk()" fails on '(' and "1x" fails on its
	 * start character. Identifier-ignorable characters are rejected although Java permits them.
	 */
	private static boolean isCallbackName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		for (String part : name.split("\\.", -1)) {
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 0; i < part.length(); i++) {
				char c = part.charAt(i);
				if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
					return false;
				}
			}
		}
		return true;
	}
	
	@Override 
	public boolean dispatchKeyEventPreIme(KeyEvent event){
		// Reacting only to ACTION_DOWN closes once per press; the event still goes on to super.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			Log.i("CallerIdDialogView#dispatchKeyEventPreIme", "Back button found!");
			closeThisDialog();
		}
		return super.dispatchKeyEventPreIme(event);
	}
	
	//An array adapter to process items for the ListView display
	class JSONArrayAdapter extends ArrayAdapter<JSONObject> {

	  /**
	   * Row data indexed by list position; getItem reads it directly.
	   */
	  private JSONObject [] values;
	  private Context context;
	  /**
	   * Weights for the image, text and second column, in that order.
	   */
	  private final int[] defaultWeights = {1,6,3};
	
	  public JSONArrayAdapter(JSONObject[] values, Context context) {
		  // The base class gets the outer view's context and dialogRowText as its text view id.
		  super(CallerIdDialogView.this.getContext(), R.layout.caller_id_dialog_row, 
			R.id.dialogRowText, //TODO - for portability need to get this identifier via the context, just in case
			values);
	    
		  this.values = values;
		  this.context = context;
	  }
	  
	  @Override
	  public JSONObject getItem(int x){
		  return values[x];
	  }
	  
	  class ViewHolder{
		  public ImageView image;
		  public TextView col2;
		  public TextView col3;
		  public LinearLayout layout;
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    JSONObject entry = getItem(position);
	
	    //Get the ViewHolder, which holds the references to all the child views
	    View rowView = convertView;
	    // A row is inflated only when no recycled view is given; its child views are cached in the
	    // tag.
	    if(convertView == null){
	      LayoutInflater inflater = LayoutInflater.from(context);
	      rowView = inflater.inflate(R.layout.caller_id_dialog_row, null);
	
	      //Set up the ViewHolder and save references for recycling
	      ViewHolder holder = new ViewHolder();
	      holder.image = (ImageView) rowView.findViewById(R.id.dialogRowIcon);
	      holder.col2 = (TextView) rowView.findViewById(R.id.dialogRowText);
	      holder.col3 = (TextView) rowView.findViewById(R.id.dialogRowTextCol2);
	      holder.layout = (LinearLayout) rowView.findViewById(R.id.dialogRowLayout);
	
	      rowView.setTag(holder);
	    }
	
	    ViewHolder holder = (ViewHolder) rowView.getTag();
	    try { int totalWeightSum = 0;
		    LinearLayout layout = holder.layout;
	    	if(entry.has("image")){
	    		//the image name is a path relative to the uiAssets directory in the app's files dir
	    		EldeVexApplication appContext = (EldeVexApplication) getContext().getApplicationContext();
				File uiAssetsDir = new File( appContext.getFilesDir().getAbsolutePath() + "/uiAssets/" );
				String imageLoc =  uiAssetsDir + "/" + entry.getString("image");
				
	    	    // decodeFile returns null for a missing or unreadable file, which leaves the icon
	    	    // blank but still weighted 1.
	    	    holder.image.setImageBitmap(BitmapFactory.decodeFile(imageLoc));
	    	    holder.image.setVisibility(View.VISIBLE);
	    	    
	    	    ((LinearLayout.LayoutParams)holder.image.getLayoutParams()).weight = defaultWeights[0];
	    	    totalWeightSum += ((LinearLayout.LayoutParams)holder.image.getLayoutParams()).weight;
	    	} else {
	    		// Every branch resets the recycled row's fields so a previous item's image, text
	    		// or weight does not carry over.
	    		holder.image.setImageDrawable(null);
	    		((LinearLayout.LayoutParams)holder.image.getLayoutParams()).weight = 0f;
	    	}
	    	
	    	// Text weight is (1 - image weight) + 6: 6 with an image and 7 without, so text takes
	    	// the image's share.
	    	if(entry.has("text")){
			    holder.col2.setText(Html.fromHtml(entry.getString("text")));
			    ((LinearLayout.LayoutParams)holder.col2.getLayoutParams()).weight = (1 - (((LinearLayout.LayoutParams)holder.image.getLayoutParams()).weight)) + defaultWeights[1];
	    		totalWeightSum += ((LinearLayout.LayoutParams)holder.col2.getLayoutParams()).weight;	    	
	    	} else {
	    		((LinearLayout.LayoutParams)holder.col2.getLayoutParams()).weight = 0f;
	    		holder.col2.setText("");
	    	}
	    	
		    // Column two always gets weight 3, e.g. totals of 1+6+3 with an image or 7+3 without.
		    if(entry.has("column2")){
			    holder.col3.setText(Html.fromHtml(entry.getString("column2")));
			    ((LinearLayout.LayoutParams)holder.col3.getLayoutParams()).weight = defaultWeights[2];
	    		totalWeightSum += ((LinearLayout.LayoutParams)holder.col3.getLayoutParams()).weight;	    		
		    } else {
	    		holder.col3.setText("");
		    	((LinearLayout.LayoutParams)holder.col3.getLayoutParams()).weight = 0f;
		    }
		   	    	    
	    	// A row with onClick must also carry an integer id; otherwise getInt throws and the
	    	// rest of getView is skipped.
	    	if(entry.has("onClick")){
				final String callback = entry.getString("onClick");
				final int id = entry.getInt("id");
				rowView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Handler h = new Handler(getContext().getMainLooper());
						h.post(new Runnable(){
							@Override
							public void run(){
								Log.i("CallerIdDialogView.updateContents#negativeButton", 
										"Clicked. Sending callback: " + callback + 
										" with id: "+ id);
								
								//conditionally call the callback
								if ( webView != null && !Text.equals( callback , "none") && !Text.isNull( callback ) && isCallbackName( callback )){
									// Passes the row id, e.g.
									// javascript:com.eldevex.nativecb.pick(3);. The dialog
									// closes whether or not the callback ran.
									webView.loadUrl( "javascript:com.eldevex.nativecb." + 
											callback + "(" + id + ");");
								}
								closeThisDialog();
							}
						});
					}
				});
			} else {
				// Cleared so a recycled row does not keep the previous item's click handler.
				rowView.setOnClickListener(null);
			}
		    	
	    	// Assumes the row layout sits in a RelativeLayout; the cast fails otherwise.
	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams(); // whatever the parent is, I suppose
	    	params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
	    	layout.invalidate();
	    	layout.requestLayout();
		    
	    	//set the parent to match also
	    	AbsListView.LayoutParams rowViewParams = new AbsListView.LayoutParams(
	    			AbsListView.LayoutParams.MATCH_PARENT,
	    			AbsListView.LayoutParams.WRAP_CONTENT);
	    	
	    	// Makes each row span the list's full width with height fitting its content.
	    	rowView.setLayoutParams(rowViewParams);
	    	rowView.invalidate();
	    	rowView.requestLayout();
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }

	    return rowView;
	 }
	} 
}
