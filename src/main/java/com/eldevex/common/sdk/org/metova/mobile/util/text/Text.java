/*
 * Static, stateless helpers for null checks, comparisons, case-insensitive matching and filtering
 * text down to its digits.
 */
package com.eldevex.common.sdk.org.metova.mobile.util.text;

/**
 * Null-safe String helpers. A null argument never throws: comparisons treat it as unequal to any
 * text (two nulls are equal), and transformations return null for null.
 */
public class Text 
{
	/**
	 * True when the text is null or empty.
	 */
	public static boolean isNull(String text)
	{
		return text == null || text.length() == 0;
	}
	
	/**
	 * True when the text is not empty and holds only the digits 0-9.
	 */
	public static boolean isNumeric(String text)
	{
		if (isNull(text))
		{
			return false;
		}
		
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Only ASCII 0-9 pass, so "-1" and "1.5" both give false.
			if (c < '0' || c > '9')
			{
				return false;
			}
		}
		return true;
	}
	
	public static boolean equals(String first, String second)
	{
		if (first == null)
		{
			return second == null;
		}
		// A non-null first string goes to String.equals, which returns false for a null second.
		return first.equals(second);
	}
	
	public static boolean equalsIgnoreCase(String first, String second)
	{
		if (first == null)
		{
			return second == null;
		}
		return first.equalsIgnoreCase(second);
	}
	
	public static boolean containsIgnoreCase(String text, String part)
	{
		if (text == null || part == null)
		{
			return false;
		}
		// Both sides are lowercased in the default locale before the search, and an empty part is
		// always found.
		return text.toLowerCase().contains(part.toLowerCase());
	}
	
	public static boolean startsWithIgnoreCase(String text, String prefix)
	{
		if (text == null || prefix == null)
		{
			return false;
		}
		// Compares prefix.length() chars from index 0, and gives false when the text is shorter
		// than the prefix.
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}
	
	public static boolean endsWithIgnoreCase(String text, String suffix)
	{
		if (text == null || suffix == null)
		{
			return false;
		}
		// A suffix longer than the text makes the start offset negative, which regionMatches
		// answers with false; for example, "ab" with "abc" gives offset -1.
		return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
	}
	
	public static String trim(String text)
	{
		if (text == null)
		{
			return null;
		}
		return text.trim();
	}
	
	/**
	 * Keeps only the digits 0-9: "(555) 123-4567" gives "5551234567".
	 */
	public static String stripNonNumericCharacters(String text)
	{
		if (text == null)
		{
			return null;
		}
		
		// Sized to the input, which is the most the result can hold.
		StringBuilder digits = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c >= '0' && c <= '9')
			{
				digits.append(c);
			}
		}
		return digits.toString();
	}
}
