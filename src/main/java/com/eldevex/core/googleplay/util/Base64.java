package com.eldevex.core.googleplay.util;

/**
 * Standard Base64 decoding of the push payload fields.
 */
public class Base64
{
	public static byte[] decode(String source) throws Base64DecoderException
	{
		throw new UnsupportedOperationException("issue 6: Base64.decode");
	}
}
