/*
 * Subclasses call getResponseContent to get the body stream of an Apache HttpClient response. A
 * missing response, a missing entity and a read failure all come back as null, so a single null
 * check covers them. Read errors are logged with the given Context and never rethrown.
 */
package com.eldevex.core.transactions;

import android.content.Context;

import com.eldevex.common.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Base of the web-request callbacks.
 */
public abstract class AbstractCallback
{
	/**
	 * The content stream of the response's entity, or null when there is none.
	 */
	protected InputStream getResponseContent(HttpResponse response, Context context)
	{
		if (response == null)
		{
			return null;
		}
		
		HttpEntity entity = response.getEntity();
		if (entity == null)
		{
			return null;
		}
		
		try
		{
			// The stream is returned open; the caller owns it and must close it.
			return entity.getContent();
		}catch(IOException exception)
		{
			LogUtil.e("AbstractCallback#getResponseContent", "Error reading the response content: " + exception.getMessage(), context);
			return null;
		}
	}
}
