package com.eldevex.common.sdk.org.metova.android.util.pdus;

/**
 * Header values parsed from an MMS push PDU.
 */
public class PduHeaders
{
	/**
	 * The X-Mms-Message-Type value (130 = m-notification-ind).
	 */
	public int getMessageType()
	{
		throw new UnsupportedOperationException("issue 4: PduHeaders.getMessageType");
	}
	
	/**
	 * The From address, or null when none was present.
	 */
	public EncodedStringValue getFrom()
	{
		throw new UnsupportedOperationException("issue 4: PduHeaders.getFrom");
	}
}
