/*
 * Immutable wrapper around licence text; the text is stored and returned unchanged, without
 * parsing or checks.
 */
package com.eldevex.common.sdk.org.metova.mobile.provisioning.model.license;

/**
 * A licence as returned by the licence server and kept by the LicenseStore: the text found
 * between the licence tags of the server's reply.
 */
public class License
{
	private final String text;
	
	public License(String text)
	{
		this.text = text;
	}
	
	public String getText()
	{
		return text;
	}
}
