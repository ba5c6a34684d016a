package com.eldevex.core.transactions;

import android.content.Context;

import java.io.InputStream;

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
		throw new UnsupportedOperationException("issue 7: AbstractCallback.getResponseContent");
	}
}
