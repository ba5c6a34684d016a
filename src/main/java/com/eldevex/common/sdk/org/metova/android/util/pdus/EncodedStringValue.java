/*
 * Immutable pair of a charset number and raw octets, built by PduParser; the octets are decoded
 * only when getString is called.
 */
package com.eldevex.common.sdk.org.metova.android.util.pdus;

import java.nio.charset.Charset;

/**
 * An encoded-string value of an MMS PDU header: the text's octets and its charset (the IANA
 * MIBenum, 0 when the value named none).
 */
public class EncodedStringValue
{
	private static final int MIBENUM_UTF_8 = 106;
	
	private final int charset;
	/**
	 * Stored as given, not copied; PduParser passes in a fresh copyOfRange array.
	 */
	private final byte[] text;
	
	EncodedStringValue(int charset, byte[] text)
	{
		this.charset = charset;
		this.text = text;
	}
	
	/**
	 * The text decoded by its charset: UTF-8 for MIBenum 106, otherwise ISO-8859-1 (which covers
	 * the US-ASCII of a value with no charset).
	 */
	public String getString()
	{
		// Any other MIBenum, known or not, decodes as ISO-8859-1, which maps each octet to one
		// char and never fails.
		return new String(text, Charset.forName(charset == MIBENUM_UTF_8 ? "UTF-8" : "ISO-8859-1"));
	}
}
