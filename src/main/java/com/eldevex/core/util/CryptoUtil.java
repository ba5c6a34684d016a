/*
 * Hashes text with SHA-1 and writes the digest out as hexadecimal.
 */
package com.eldevex.core.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil 
{
	/**
	 * The SHA-1 digest of the UTF-8 bytes of the text, as 40 lower-case hex digits.
	 */
	public static String sha1HashIt(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest)
		{
			// Each byte yields two digits, high nibble first; masking with 0xF drops sign
			// extension, so byte -1 gives "ff" and 10 gives "0a" with its leading zero.
			hex.append(Character.forDigit((b >> 4) & 0xF, 16));
			hex.append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
