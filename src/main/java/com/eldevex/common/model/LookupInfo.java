/*
 * Defines an empty type with no fields; an instance only fills a parameter of ResponseParser's
 * status inquiry method.
 */
package com.eldevex.common.model;

/**
 * Lookup details of a status inquiry response, handed to the ResponseParser by the transaction
 * callbacks. No member of it is read by the callers.
 */
public class LookupInfo
{
	public LookupInfo()
	{
	}
}
