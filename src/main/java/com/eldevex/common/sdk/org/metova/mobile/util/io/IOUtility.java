/*
 * Stream helpers: one drains an InputStream into a UTF-8 String, as ResponseParser does with
 * replies, and the other closes a stream quietly.
 */
package com.eldevex.common.sdk.org.metova.mobile.util.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IOUtility 
{
	/**
	 * Reads the stream to its end and decodes it as UTF-8. The stream is left open.
	 */
	public static String getInputStreamAsString(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// read returns -1 only at the end of the stream, and each count may be below 4096, so only
		// that many bytes are written.
		while ((read = inputStream.read(buffer)) != -1)
		{
			bytes.write(buffer, 0, read);
		}
		// Decoding happens once at the end, so a multi-byte character split across two reads still
		// decodes intact.
		return bytes.toString("UTF-8");
	}
	
	/**
	 * Closes the stream if there is one; an error while closing is ignored.
	 */
	public static void safeClose(Closeable closeable)
	{
		if (closeable == null)
		{
			return;
		}
		
		try
		{
			closeable.close();
		}catch(IOException exception)
		{
			// nothing left to do with a stream that will not close
		}
	}
}
