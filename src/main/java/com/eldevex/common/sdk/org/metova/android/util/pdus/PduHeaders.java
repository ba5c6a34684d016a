/*
 * Immutable result of PduParser.parseHeaders holding the two values it extracts; it can be built
 * only from inside the package.
 */
package com.eldevex.common.sdk.org.metova.android.util.pdus;

/**
 * Header values parsed from an MMS push PDU.
 */
public class PduHeaders
{
	/**
	 * Always 0x80 or above in a returned instance, because parseHeaders rejects any lower value.
	 */
	private final int messageType;
	private final EncodedStringValue from;
	
	PduHeaders(int messageType, EncodedStringValue from)
	{
		this.messageType = messageType;
		this.from = from;
	}
	
	/**
	 * The X-Mms-Message-Type value (130 = m-notification-ind).
	 */
	public int getMessageType()
	{
		return messageType;
	}
	
	/**
	 * The From address, or null when none was present.
	 */
	public EncodedStringValue getFrom()
	{
		return from;
	}
}
