/*
 * Copies the entries of a string-array resource into a Hashtable so each can be fetched by its
 * position.
 */
package com.eldevex.core.util;

import android.content.res.Resources;

import com.eldevex.core.R;

import java.util.Hashtable;

/**
 * Reads the string-array lolgen into a table keyed by index.
 */
public class LOLGenUtil
{
	/**
	 * Each entry is kept as stored, under its index; nothing is decoded. An empty array gives an
	 * empty table.
	 */
	public static Hashtable<Integer, String> cacheLolgen(Resources resources)
	{
		Hashtable<Integer, String> lolgen = new Hashtable<Integer, String>();
		String[] entries = resources.getStringArray(R.array.lolgen);
		for (int i = 0; i < entries.length; i++)
		{
			// Keys run from 0 to length - 1, matching the array positions.
			lolgen.put(i, entries[i]);
		}
		return lolgen;
	}
}
