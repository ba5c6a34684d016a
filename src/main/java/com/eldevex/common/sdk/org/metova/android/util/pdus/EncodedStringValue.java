package com.eldevex.common.sdk.org.metova.android.util.pdus;

/**
 * An encoded-string value of an MMS PDU header.
 */
public class EncodedStringValue
{
	public String getString()
	{
		throw new UnsupportedOperationException("issue 4: EncodedStringValue.getString");
	}
}
