/*
 * Subclass with the same name as apache's HttpPost that sets the Content-Type header and the body
 * in its constructor, so AndroidLicenseService can build its JSON POST in one expression.
 */
package com.eldevex.common.sdk.org.metova.android.util.net;

import org.apache.http.entity.StringEntity;

/**
 * An apache HttpPost whose body is the given text, sent as UTF-8 with the given Content-Type.
 */
public class HttpPost extends org.apache.http.client.methods.HttpPost 
{
	public HttpPost(String url, String contentType, String body)
	{
		super(url);
		setHeader("Content-Type", contentType);
		setEntity(new StringEntity(body, "UTF-8"));
	}
}
