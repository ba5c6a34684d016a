package com.eldevex.core.callerid;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.eldevex.core.JavaScriptInterface;

/**
 * A view added to the WindowManager as a TYPE_PHONE overlay window. Subclasses build their
 * content in onInflateView.
 */
public abstract class OverlayView extends RelativeLayout
{
	protected WindowManager.LayoutParams layoutParams;
	protected boolean loaded = false;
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
		if (getJavaScriptInterface() != null)
		{
			getJavaScriptInterface().callbackNewIncomingNumber(number);
		}
	}
	
	// *************************************************************
	// Window life cycle
	// *************************************************************
	
	/**
	 * inflateView, addView, then refresh.
	 */
	protected void load()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.load");
	}
	
	/**
	 * Inflates the layout given to the constructor (if any), then onInflateView.
	 */
	protected void inflateView()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.inflateView");
	}
	
	protected abstract void onInflateView();
	
	/**
	 * setupLayoutParams, then adds this view to the WindowManager.
	 */
	protected void addView()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.addView");
	}
	
	/**
	 * Builds layoutParams: TYPE_PHONE, gravity getLayoutGravity(), y from the stored caller id
	 * position, not focusable, watching outside touches.
	 */
	protected void setupLayoutParams()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.setupLayoutParams");
	}
	
	public int getLayoutGravity()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.getLayoutGravity");
	}
	
	protected void setContent(boolean isAlreadyShowing)
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.setContent");
	}
	
	public void refresh()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.refresh");
	}
	
	protected void refreshViews()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.refreshViews");
	}
	
	public void refreshLayout()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.refreshLayout");
	}
	
	protected void unload()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.unload");
	}
	
	protected void reload()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.reload");
	}
	
	public void destroy()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.destroy");
	}
	
	public void hide()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.hide");
	}
	
	public void show()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.show");
	}
	
	public boolean isVisible()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.isVisible");
	}
	
	public void makeFocusable(boolean isFocusable)
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.makeFocusable");
	}
	
	protected View animationView()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.animationView");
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
		throw new UnsupportedOperationException("issue 5: OverlayView.onTouchEvent");
	}
	
	protected void onTouchEvent_Press(MotionEvent event)
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.onTouchEvent_Press");
	}
	
	protected void onTouchEvent_Up(MotionEvent event)
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.onTouchEvent_Up");
	}
	
	protected void onTouchEvent_Move(MotionEvent event)
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.onTouchEvent_Move");
	}
	
	protected void onTouchEvent_Outside(MotionEvent event)
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.onTouchEvent_Outside");
	}
	
	public boolean onTouchEvent_LongPress()
	{
		throw new UnsupportedOperationException("issue 5: OverlayView.onTouchEvent_LongPress");
	}
}
