/*
 * Holds one menu entry defined by the page as three values fixed at construction, with getters and
 * no setters.
 */
package com.eldevex.core.model;

import android.graphics.drawable.BitmapDrawable;

/**
 * An options menu item defined by the page: its order, caption and optional icon.
 */
public class CustomMenuItems
{
	private int orderID;
	private String text;
	/**
	 * Null when the entry has no icon.
	 */
	private BitmapDrawable icon;
	
	public CustomMenuItems(int orderID, String text, BitmapDrawable icon)
	{
		this.orderID = orderID;
		this.text = text;
		this.icon = icon;
	}
	
	public int getOrderID()
	{
		return orderID;
	}
	
	public String getText()
	{
		return text;
	}
	
	public BitmapDrawable getIcon()
	{
		return icon;
	}
}
