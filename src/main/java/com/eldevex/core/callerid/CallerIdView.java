/*
 * Shows an HTML page, read from the app's files directory, in a WebView inside an overlay window,
 * and lets the user drag that window up and down after a long press. Touches reach both the outer
 * view's onTouchEvent and, through the WebView's dispatchTouchEvent, the anonymous
 * GestureDetector. Both paths send down, up and move to the press, up and move handlers, which
 * share yDelta, longPressed and the inherited layoutParams. ensureBounds keeps layoutParams.y
 * inside the visible display frame, and releasing the finger saves the position through
 * PreferenceService. Horizontal flings, long presses and incoming numbers are passed to the
 * JavaScript interface that the page reaches as "Android".
 */
package com.eldevex.core.callerid;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.R;
import com.eldevex.core.service.preference.PreferenceService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Renders content into a webview that resides inside a SYSTEM_ALERT window
 */
public class CallerIdView extends OverlayView {

	/**
	 * Static, so every instance shares it; the name is resolved against filesDir/uiAssets/ when
	 * the page is read.
	 */
	private static String htmlFileLocation = "callerId.htm";
	
	/**
	 * Cached page text; setContent reads the file only while Text.isNull reports this empty.
	 */
	String html;
	/**
	 * Visible frame used for clamping; it is read again only when null or of zero height.
	 */
	Rect displaySize;
	/**
	 * Gap between the finger's raw Y and the window's y at press time, so a drag keeps the same
	 * grab point: press at rawY 500 with y 300 gives 200, and moving to rawY 560 sets y to 360.
	 */
	private int yDelta;
	
	/**
	 * Runs the drag handlers on each event before super.onTouchEvent drives fling detection, so
	 * touches on the WebView can move the window too.
	 */
	private GestureDetector gd = new GestureDetector(new MyGestureDetector()) {
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// ACTION_MASK strips the pointer-index bits, so multi-touch events still match their
			// base action.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				Log.i("CallerIdView.CallerIdView#onTouchEvent", "Down");
				onTouchEvent_Press(event);
			} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				Log.i("CallerIdView.CallerIdView#onTouchEvent", "Up");
				onTouchEvent_Up(event);
			} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
				Log.i("CallerIdView.CallerIdView#onTouchEvent", "Move");
				// Moves drag the window only after a long press, so ordinary taps and scrolls
				// leave it in place.
				if (longPressed) {
					onTouchEvent_Move(event);
				}
			}
			return super.onTouchEvent(event);
		}
	};
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_MAX_OFF_PATH = 150;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	    /**
	     * A fling whose vertical travel exceeds 150 px is ignored; otherwise more than 120 px of
	     * horizontal travel with |velocityX| above 200 counts as a swipe. For example, x going
	     * from 400 to 250 is 150 px leftward, so onSwipe gets true.
	     */
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        // Check movement along the Y-axis. If it exceeds SWIPE_MAX_OFF_PATH,
	        // then dismiss the swipe.
	        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
	        	
	    	// Swipe from right to left.
	    	// The swipe needs to exceed a certain distance (SWIPE_MIN_DISTANCE)
	    	// and a certain velocity (SWIPE_THRESHOLD_VELOCITY).
	        } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	getJavaScriptInterface().onSwipe(true, (int)e1.getX(), (int)e1.getY(), (int)e2.getX(), (int)e2.getY());

	    	// Swipe from left to right.
	    	// The swipe needs to exceed a certain distance (SWIPE_MIN_DISTANCE)
	    	// and a certain velocity (SWIPE_THRESHOLD_VELOCITY).
	        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	getJavaScriptInterface().onSwipe(false, (int)e1.getX(), (int)e1.getY(), (int)e2.getX(), (int)e2.getY());
	        }
	        // Returning false leaves the fling unreported as consumed.
	        return false;
	    }
	}
	
	public CallerIdView(CallerIdService context, int layoutResId, int notificationId) {
		super(context);
		
		// Long-clicking the outer view also enters drag mode, because onTouchEvent_LongPress sets
		// longPressed.
		this.setLongClickable(true);
		this.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				return CallerIdView.this.onTouchEvent_LongPress();
			}
		});
		
		load();
	}
	
	public CallerIdView(CallerIdService context) {
		this(context, R.layout.overlay, 1);
        // Passes R.layout.overlay and 1 to the main constructor, then calls refresh() after
        // load().
        refresh();
	}
	
	@Override
	public CallerIdService getService() {
		return (CallerIdService) this.getContext();
	}
	
	private WebView webView;
	/**
	 * Set only when onInflateView finds an existing WebView, which makes setContent skip reloading
	 * the page.
	 */
	boolean loaded = false;	
	/**
	 * Set by a long press and cleared on finger up; while true, move events drag the window.
	 */
	boolean longPressed = false;
	
	@Override
	protected void onInflateView() {
		Log.i("SampleOverlayView#onInflateView", "ON INFLATE VIEW");
		this.setPadding(0, 0, 0, 0);
		
		if (webView == null) {
			webView = new OverlayRichWebView(getContext()) {
				@Override
				public boolean dispatchTouchEvent(MotionEvent e) {
					gd.onTouchEvent(e);
					
					return super.dispatchTouchEvent(e);
				}
			};
			
			webView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					longPressed = true;
					return CallerIdView.this.onTouchEvent_LongPress();
				}
			});
			
			setJavaScriptInterface(new OverlayJavaScriptInterface(getContext(), webView));
			webView.addJavascriptInterface(getJavaScriptInterface(), "Android");
			
			ViewGroup.LayoutParams wvlp = webView.getLayoutParams();
			wvlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			wvlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			
			setFocusable(true);
			setFocusableInTouchMode(true);
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			
			webView.setLayoutParams(wvlp);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		} else {
			loaded = true;
		}	
		
		this.addView(webView);
		// Starts the page load on the first inflation; the text argument is not used by
		// setContent.
		this.setContent("");
		
	}
	
	@Override
	public void destroy() {
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
		html = "";
	}
	
	@Override
	protected void onTouchEvent_Up(MotionEvent event) {
		ensureBounds();
		
		if (longPressed) {
			getJavaScriptInterface().onLongPress(false);
			longPressed = false;
		}
		
		PreferenceService.setCallerIdPosition(layoutParams.y, this.getContext());
	}

	@Override
	protected void onTouchEvent_Move(MotionEvent event) {
        // Raw screen coordinates are used because the window itself moves, so view-relative Y
        // would shift under the finger.
        final int Y = (int) event.getRawY();
        
        final int newY = Y - yDelta;
        
        layoutParams.y = newY;
        
        ensureBounds();
	}

	@Override
	protected void onTouchEvent_Press(MotionEvent event) {
		final int Y = (int) event.getRawY();

		// Clamping before taking yDelta makes the offset relative to an in-bounds y.
		ensureBounds();

		yDelta = Y - layoutParams.y;
	}

	@Override
	public boolean onTouchEvent_LongPress() {
		longPressed = true;
		getJavaScriptInterface().onLongPress(true);
		return true;
	}

	@Override
	protected void onTouchEvent_Outside(MotionEvent event) {
		// A touch outside the overlay gives up focus, so keys and the keyboard go back to the app
		// underneath.
		this.makeFocusable(false);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
	    	onTouchEvent_Press(event);
	    } else if(event.getActionMasked() == MotionEvent.ACTION_UP) {
	    	onTouchEvent_Up(event);
	    } else if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
	    	if (longPressed) {
	    		onTouchEvent_Move(event);
	    	}
	    }  else if(event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
	    	onTouchEvent_Outside(event);
	    }
		
	    return super.onTouchEvent(event);
	}
	
	/**
	 * Pins the overlay to the top left of the screen.
	 */
	@Override
	public int getGravity() {
		return Gravity.TOP | Gravity.LEFT;
	}
	
	/**
	 * Null or empty values are ignored and the previous name is kept; a page already cached in
	 * html is not reread.
	 */
	public static void setHtmlFileLocation(String fileLocation) {
		if (!Text.isNull(fileLocation)) {
			htmlFileLocation = fileLocation;
		}
	}
	
	private void ensureBounds() {
		// Example with a frame 1920 high and a WebView 400 high: y 1600 gives 2000, which is at
		// least 1920, so y becomes 1520; y -50 becomes 0. A WebView taller than the frame makes y
		// negative, because the first branch wins.
		if ((displaySize == null) || (displaySize.height() <= 0)) {
			displaySize = new Rect();
        	this.getWindowVisibleDisplayFrame(displaySize);
		}
		
        if (displaySize.height() <= (webView.getHeight() + layoutParams.y)) {
			layoutParams.y = (displaySize.height() - webView.getHeight());
		} else if (layoutParams.y < 0){
			layoutParams.y = 0;
		}
        
		// refresh() runs after every clamp, including when y did not change.
		refresh();
	}
	
	private void setContent(String messageText) {
		Log.i("SampleOverlayView#setContent", "SET CONTENT");
		if (!loaded) {
			
			if (Text.isNull(html)) {
				html = getHtmlFromFile();
			}
			
			// The uiAssets base URL lets relative links in the page resolve against files stored
			// there.
			webView.loadDataWithBaseURL("file://" + ((EldeVexApplication) getContext().getApplicationContext()).getFilesDir().getPath() + "/uiAssets/",
					html, "text/html", "utf-8", null);
		}
	}
	
	/**
	 * Returns "" when no name is set, the file is missing or reading fails; lines are joined with
	 * '\n' and no newline is added after the last one.
	 */
	private String getHtmlFromFile() {
		String s = "";
		String fileLocation;
		
		if (Text.isNull(htmlFileLocation)) {
			Log.w("SampleOverlayView#getHtmlFromFile", "No file location set, using default html.");
		} else {
			fileLocation = ((EldeVexApplication) getContext().getApplicationContext()).getFilesDir().getPath() + "/uiAssets/" + htmlFileLocation;
			File htmlFile = new File(fileLocation);
			try {
				if (htmlFile.exists()) {
					BufferedReader br = new BufferedReader(new FileReader(htmlFile));
					final StringBuilder sb = new StringBuilder();
					String line = br.readLine();
					while (line != null) {
						sb.append(line);
						line = br.readLine();
						if (line != null) {
							sb.append('\n');
						}
					}
					br.close();
					s = sb.toString();
				} else {
					LogUtil.e("SampleOverlayView#getHtmlFromFile", "Can't find the caller id file at " + htmlFile.getAbsolutePath(), this.getContext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return s;
	}
	
	@Override
	public void incomingCall(final String number) {
		Log.i("SampleOverlayView#incomingCall", "Number: " + number);
		// With no WebView or interface yet, the number is dropped and not queued.
		if (webView != null) {
			if (getJavaScriptInterface() != null) {
				getJavaScriptInterface().callbackNewIncomingNumber(number);
			}
		}
	}
	
	/**
	 * Toggles whether the overlay window takes focus and input, so the user can
	 * interact with the content of the overlay.
	 * @param isFocusable 
	 */
	@Override
	public void makeFocusable(boolean isFocusable) {
		if (isFocusable) {
			/**
			 * Makes the window focusable and sets the softInputMode to
			 * SOFT_INPUT_STATE_ALWAYS_VISIBLE, which brings the keyboard up automatically
			 */
			layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this,layoutParams);
			webView.setFocusableInTouchMode(true);
			webView.requestFocus();
			this.setIsFocused(true);
		} else {
			/**
			 * Makes the window unfocusable so that device keys (like back) are not
			 * captured by the SYSTEM_ALERT window, and hides the keyboard
			 */
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this,layoutParams);
			webView.clearFocus();
			webView.setFocusableInTouchMode(false);
			this.setIsFocused(false);
		}
		
	}
}
