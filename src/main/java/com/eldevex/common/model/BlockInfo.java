/*
 * Defines an empty type with no fields; instances only fill a parameter slot of ResponseParser's
 * methods.
 */
package com.eldevex.common.model;

/**
 * Block details of a transaction response, handed to the ResponseParser by the transaction
 * callbacks. No member of it is read by the callers.
 */
public class BlockInfo
{
	public BlockInfo()
	{
	}
}
