/*
 * Turns a Base64 string into bytes by shifting six bits per character into an accumulator and
 * emitting each full byte.
 */
package com.eldevex.core.googleplay.util;

/**
 * Standard Base64 decoding of the push payload fields.
 */
public class Base64
{
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	
	/**
	 * Decodes standard Base64 (RFC 4648, "+/" alphabet). The "=" padding may be left off, but when
	 * given it must fill the last group of four; any other character is refused.
	 */
	public static byte[] decode(String source) throws Base64DecoderException
	{
		int length = source.length();
		int end = length;
		// Strips at most two trailing '=' signs; e.g. "TWE=" has length 4 and ends up with end 3.
		while (end > 0 && length - end < 2 && source.charAt(end - 1) == '=')
		{
			end--;
		}
		
		if (end % 4 == 1 || (end < length && length % 4 != 0))
		{
			throw new Base64DecoderException("Bad Base64 length " + length);
		}
		
		// Each kept character gives six bits, so end 3 gives 18 bits and 2 bytes; the 2 bits left
		// over are dropped.
		byte[] decoded = new byte[end * 6 / 8];
		int bits = 0;
		int bitCount = 0;
		int out = 0;
		for (int i = 0; i < end; i++)
		{
			int value = ALPHABET.indexOf(source.charAt(i));
			if (value < 0)
			{
				throw new Base64DecoderException("Bad Base64 character at " + i);
			}
			
			bits = (bits << 6) | value;
			bitCount += 6;
			if (bitCount >= 8)
			{
				bitCount -= 8;
				decoded[out++] = (byte) (bits >> bitCount);
				bits &= (1 << bitCount) - 1;
			}
		}
		return decoded;
	}
}
