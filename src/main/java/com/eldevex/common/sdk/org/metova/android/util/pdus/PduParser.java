/*
 * Walks the header octets from the start and dispatches on each field octet. Message type and From
 * are decoded, every other header is skipped according to the form of its first value octet, and
 * the walk stops after Content-Type or at the end of the array. The helpers return positions
 * rather than values, so each call moves pos past what it read. Any read beyond the array, and any
 * malformed value, ends in an exception that parseHeaders turns into null.
 */
package com.eldevex.common.sdk.org.metova.android.util.pdus;

import java.util.Arrays;

/**
 * Parses the WSP/MMS headers of a pushed PDU. Each header is a well-known field (short-integer,
 * octet 0x80 and up) or an application header (token-text name), followed by its value in the
 * WSP encoding: short-length 0-30 or length-quote 31 with a uintvar, then that many octets; a
 * text-string (octets 32-127) up to its NUL; or one short-integer octet.
 */
public class PduParser
{
	private static final int MESSAGE_TYPE = 0x8C;
	private static final int FROM = 0x89;
	private static final int CONTENT_TYPE = 0x84;
	
	private static final int ADDRESS_PRESENT_TOKEN = 0x80;
	private static final int INSERT_ADDRESS_TOKEN = 0x81;
	
	private static final int LENGTH_QUOTE = 31;
	private static final int QUOTE = 0x7F;
	
	public PduParser()
	{
	}
	
	/**
	 * Returns the parsed headers, or null when the bytes can't be parsed: no PDU, a first header
	 * other than X-Mms-Message-Type, a value that is malformed or runs past the end.
	 */
	public PduHeaders parseHeaders(byte[] pdu)
	{
		// The first octet must be the X-Mms-Message-Type field, and at least one value octet must
		// follow it.
		if (pdu == null || pdu.length < 2 || (pdu[0] & 0xFF) != MESSAGE_TYPE)
		{
			return null;
		}
		
		int messageType = -1;
		EncodedStringValue from = null;
		int pos = 0;
		try
		{
			while (pos < pdu.length)
			{
				int field = pdu[pos++] & 0xFF;
				// Octets below 0x80 start an application header; pos - 1 steps back so that
				// textEnd scans the name from its first octet.
				if (field < 0x80)
				{
					// Application header: token-text name, then a text-string value
					pos = skipValue(pdu, textEnd(pdu, pos - 1) + 1);
				}
				else if (field == MESSAGE_TYPE)
				{
					messageType = pdu[pos++] & 0xFF;
					// A short-integer has its high bit set; a lower octet is not one, so the whole
					// PDU is rejected.
					if (messageType < 0x80)
					{
						return null;
					}
				}
				else if (field == FROM)
				{
					// Value-length (Address-present-token Encoded-string-value | Insert-address-token)
					int[] value = valueLength(pdu, pos);
					// An empty value has no token octet to read.
					if (value[0] == value[1])
					{
						return null;
					}
					// value[0] is the first octet inside the value and value[1] is one past its
					// last.
					int token = pdu[value[0]] & 0xFF;
					if (token == ADDRESS_PRESENT_TOKEN)
					{
						// The encoded string is bounded by the value's end and starts after the
						// token octet.
						from = encodedString(pdu, value[0] + 1, value[1]);
					}
					else if (token != INSERT_ADDRESS_TOKEN)
					{
						return null;
					}
					// Jumps to the announced end, which also skips anything the token form left
					// unread.
					pos = value[1];
				}
				else
				{
					// Every other well-known header is skipped without decoding.
					pos = skipValue(pdu, pos);
					// The message body follows the Content-Type header
					if (field == CONTENT_TYPE)
					{
						// What follows Content-Type is the message body, so it is never parsed as
						// headers.
						break;
					}
				}
			}
		}catch(IndexOutOfBoundsException | IllegalArgumentException exception)
		{
			// ArrayIndexOutOfBoundsException is an IndexOutOfBoundsException, so running off the
			// array also ends here.
			return null;
		}
		
		return new PduHeaders(messageType, from);
	}
	
	/**
	 * Start and end of the octets that a Value-length at pos announces.
	 */
	private static int[] valueLength(byte[] pdu, int pos)
	{
		int length = pdu[pos++] & 0xFF;
		if (length == LENGTH_QUOTE)
		{
			length = 0;
			int octet;
			do
			{
				octet = pdu[pos++] & 0xFF;
				// A uintvar carries 7 bits per octet, with the high bit set on every octet but the
				// last; the octets 0x81 0x00 give (1 << 7) | 0 = 128.
				length = (length << 7) | (octet & 0x7F);
			} while ((octet & 0x80) != 0);
		}
		else if (length > LENGTH_QUOTE)
		{
			// An octet above 31 starts text or a short-integer, never a length.
			throw new IllegalArgumentException("not a value-length");
		}
		// The start is the position after the length octets; within rejects any length that
		// reaches past the array.
		return new int[] {pos, within(pdu, pos + length)};
	}
	
	/**
	 * Position after the value at pos.
	 */
	private static int skipValue(byte[] pdu, int pos)
	{
		// The first octet picks the value's form. For example, 0x03 skips the length octet plus 3
		// more, 'a' (0x61) skips to just past the NUL, and 0x85 skips one octet.
		int octet = pdu[pos] & 0xFF;
		if (octet <= LENGTH_QUOTE)
		{
			return valueLength(pdu, pos)[1];
		}
		if (octet < 0x80)
		{
			return textEnd(pdu, pos) + 1;
		}
		return pos + 1;
	}
	
	/**
	 * Encoded-string-value in [pos, end): a Text-string, or Value-length Char-set Text-string.
	 */
	private static EncodedStringValue encodedString(byte[] pdu, int pos, int end)
	{
		int charset = 0;
		// An octet up to 31 means the long form with an explicit charset; otherwise the value is
		// bare text with charset 0.
		if ((pdu[pos] & 0xFF) <= LENGTH_QUOTE)
		{
			int[] value = valueLength(pdu, pos);
			// The inner length can narrow the text's bound but never widen it past the outer
			// value.
			end = Math.min(end, value[1]);
			pos = value[0];
			int octet = pdu[pos++] & 0xFF;
			if (octet >= 0x80)
			{
				// A short-integer charset with its high bit dropped; for example, 0xEA gives 106.
				charset = octet & 0x7F;
			}
			else if (octet <= 30)
			{
				// Long-integer: short-length, then that many octets, most significant first
				for (int i = 0; i < octet; i++)
				{
					// For example, a length of 2 with the octets 0x01 0x00 gives 256.
					charset = (charset << 8) | (pdu[pos++] & 0xFF);
				}
			}
			else
			{
				// Octets 31 to 127 cannot start an integer at this point.
				throw new IllegalArgumentException("not a charset");
			}
		}
		// A leading Quote octet is dropped and not kept in the text.
		if ((pdu[pos] & 0xFF) == QUOTE)
		{
			pos++;
		}
		int textEnd = textEnd(pdu, pos);
		// The NUL must lie inside the value, so a textEnd at or past end throws.
		if (textEnd >= end)
		{
			throw new IllegalArgumentException("text runs past its value");
		}
		// The copy leaves out the NUL terminator.
		return new EncodedStringValue(charset, Arrays.copyOfRange(pdu, pos, textEnd));
	}
	
	/**
	 * Position of the NUL that ends the text at pos.
	 */
	private static int textEnd(byte[] pdu, int pos)
	{
		// There is no bound check here; text with no NUL runs off the array into the exception
		// that parseHeaders catches.
		while (pdu[pos] != 0)
		{
			pos++;
		}
		return pos;
	}
	
	private static int within(byte[] pdu, int end)
	{
		// An end equal to the length is allowed, because a value may finish the PDU.
		if (end > pdu.length)
		{
			throw new IllegalArgumentException("value runs past the end");
		}
		return end;
	}
}
