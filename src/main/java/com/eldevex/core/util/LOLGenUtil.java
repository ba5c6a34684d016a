package com.eldevex.core.util;

import android.content.res.Resources;

import java.util.Hashtable;

/**
 * Reads the string-array lolgen into a table keyed by index.
 */
public class LOLGenUtil
{
	public static Hashtable<Integer, String> cacheLolgen(Resources resources)
	{
		throw new UnsupportedOperationException("issue 4: LOLGenUtil.cacheLolgen");
	}
}
