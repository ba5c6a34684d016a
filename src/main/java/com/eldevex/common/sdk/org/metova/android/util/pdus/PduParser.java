package com.eldevex.common.sdk.org.metova.android.util.pdus;

/**
 * Parses the WSP/MMS headers of a pushed PDU.
 */
public class PduParser
{
	public PduParser()
	{
	}
	
	/**
	 * Returns the parsed headers, or null when the bytes can't be parsed.
	 */
	public PduHeaders parseHeaders(byte[] pdu)
	{
		throw new UnsupportedOperationException("issue 4: PduParser.parseHeaders");
	}
}
