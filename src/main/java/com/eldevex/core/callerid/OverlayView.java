/*
 * Shows content in a system overlay window above other apps and runs that window's life cycle.
 * load inflates the layout and the subclass content, then adds the view to the WindowManager with
 * layout parameters built from the stored caller id position. It then makes the view visible and
 * pushes the parameters again; unload, reload and destroy take the view back out. addView,
 * refreshViews and makeFocusable share the layout parameters, so setupLayoutParams must run before
 * the other two. Touches are split by action into overridable hooks, and moves are passed on only
 * between a long press and the next lift.
 */
package com.eldevex.core.callerid;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.service.preference.PreferenceService;

/**
 * A view added to the WindowManager as a TYPE_PHONE overlay window. Subclasses build their
 * content in onInflateView.
 */
public abstract class OverlayView extends RelativeLayout
{
	/**
	 * Built anew by setupLayoutParams on every addView; null until the first one.
	 */
	protected WindowManager.LayoutParams layoutParams;
	protected boolean loaded = false;
	/**
	 * Set by onTouchEvent_LongPress and cleared on ACTION_UP; it decides whether ACTION_MOVE
	 * reaches onTouchEvent_Move.
	 */
	protected boolean longPressed = false;
	
	private int layoutResId = 0;
	private JavaScriptInterface javaScriptInterface;
	private boolean isFocused = false;
	
	public OverlayView(CallerIdService service)
	{
		super(service);
	}
	
	public OverlayView(CallerIdService service, int layoutResId)
	{
		super(service);
		this.layoutResId = layoutResId;
	}
	
	/**
	 * Casts the context given to the constructor, which both constructors take as a
	 * CallerIdService.
	 */
	public CallerIdService getService()
	{
		return (CallerIdService) getContext();
	}
	
	public JavaScriptInterface getJavaScriptInterface()
	{
		return javaScriptInterface;
	}
	
	public void setJavaScriptInterface(JavaScriptInterface javaScriptInterface)
	{
		this.javaScriptInterface = javaScriptInterface;
	}
	
	public void setIsFocused(boolean isFocused)
	{
		this.isFocused = isFocused;
	}
	
	/**
	 * Passes the incoming number to the page.
	 */
	public void incomingCall(String number)
	{
		// Needs setJavaScriptInterface first: with no interface set, getJavaScriptInterface()
		// returns null and this call throws.
		getJavaScriptInterface().callbackNewIncomingNumber(number);
	}
	
	// *************************************************************
	// Window life cycle
	// *************************************************************
	
	/**
	 * inflateView, addView, then refresh.
	 */
	protected void load()
	{
		inflateView();
		// The view must be added before refresh, because updateViewLayout works only on a view
		// already in the WindowManager.
		addView();
		refresh();
	}
	
	/**
	 * Inflates the layout given to the constructor (if any), then onInflateView.
	 */
	protected void inflateView()
	{
		if (layoutResId != 0)
		{
			// Inflating with this as root puts the layout's views straight into the overlay.
			LayoutInflater.from(getContext()).inflate(layoutResId, this);
		}
		
		onInflateView();
	}
	
	protected abstract void onInflateView();
	
	/**
	 * setupLayoutParams, then adds this view to the WindowManager.
	 */
	protected void addView()
	{
		setupLayoutParams();
		getWindowManager().addView(this, layoutParams);
	}
	
	/**
	 * Builds layoutParams: TYPE_PHONE, gravity getLayoutGravity(), y from the stored caller id
	 * position, not focusable, watching outside touches.
	 */
	protected void setupLayoutParams()
	{
		// x is 0 and y is the stored position, counted from the edge chosen by gravity; the window
		// spans the full width and wraps its height. FLAG_NOT_FOCUSABLE keeps key input going to
		// the window behind, and FLAG_WATCH_OUTSIDE_TOUCH is what makes ACTION_OUTSIDE reach
		// onTouchEvent.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				0,
				PreferenceService.getCallerIdPosition(getContext()),
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		
		layoutParams.gravity = getLayoutGravity();
	}
	
	public int getLayoutGravity()
	{
		// The layout's own gravity, which subclasses may override to place the window elsewhere.
		return getGravity();
	}
	
	protected void setContent(boolean isAlreadyShowing)
	{
		// The base view has no content of its own: subclasses fill it in.
	}
	
	public void refresh()
	{
		setVisibility(View.VISIBLE);
		refreshViews();
	}
	
	protected void refreshViews()
	{
		getWindowManager().updateViewLayout(this, layoutParams);
	}
	
	public void refreshLayout()
	{
		// Clearing first keeps inflateView from adding a second copy of the layout; the window and
		// its parameters stay as they are.
		removeAllViews();
		inflateView();
		refresh();
	}
	
	protected void unload()
	{
		// Removes the window before dropping the children; a later load builds both again, with
		// fresh layout parameters.
		getWindowManager().removeView(this);
		removeAllViews();
	}
	
	protected void reload()
	{
		unload();
		load();
	}
	
	public void destroy()
	{
		// Only the window goes; the children stay, unlike in unload.
		getWindowManager().removeView(this);
	}
	
	public void hide()
	{
		setVisibility(View.GONE);
	}
	
	public void show()
	{
		setVisibility(View.VISIBLE);
	}
	
	public boolean isVisible()
	{
		return getVisibility() == View.VISIBLE;
	}
	
	public void makeFocusable(boolean isFocusable)
	{
		if (isFocusable)
		{
			// Clearing the flag lets the overlay take input focus, e.g. to type into its page; the
			// change applies through updateViewLayout below.
			layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		else
		{
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		
		getWindowManager().updateViewLayout(this, layoutParams);
		setIsFocused(isFocusable);
	}
	
	protected View animationView()
	{
		return this;
	}
	
	private WindowManager getWindowManager()
	{
		return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}
	
	// *************************************************************
	// Touch handling
	// *************************************************************
	
	/**
	 * Dispatches down, up, move and outside touches to the onTouchEvent_ hooks.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				onTouchEvent_Press(event);
				break;
			case MotionEvent.ACTION_UP:
				onTouchEvent_Up(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves follow a long press only.
				if (longPressed)
				{
					onTouchEvent_Move(event);
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
				onTouchEvent_Outside(event);
				break;
		}
		
		// The hooks never consume the event; the result is still the RelativeLayout's own.
		return super.onTouchEvent(event);
	}
	
	protected void onTouchEvent_Press(MotionEvent event)
	{
		// No default reaction to a press.
	}
	
	/**
	 * Subclasses that override this must call super, or longPressed stays set and later moves keep
	 * reaching onTouchEvent_Move.
	 */
	protected void onTouchEvent_Up(MotionEvent event)
	{
		// A lift ends the long press.
		longPressed = false;
	}
	
	protected void onTouchEvent_Move(MotionEvent event)
	{
		// The base view does not follow moves.
	}
	
	protected void onTouchEvent_Outside(MotionEvent event)
	{
		// No default reaction to a touch outside.
	}
	
	/**
	 * Always returns true. From here until the next ACTION_UP, moves reach onTouchEvent_Move.
	 */
	public boolean onTouchEvent_LongPress()
	{
		longPressed = true;
		return true;
	}
}
