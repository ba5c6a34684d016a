/*
 * Plain mutable holder with one getter and one setter per field. ResponseParser writes all four
 * fields in one pass after reading a reply, so callers should read them only after parsing
 * returns.
 */
package com.eldevex.common.model;

/**
 * Result fields of a web-services transaction, filled in by the ResponseParser and read by the
 * transaction callbacks. The transaction status is 0 (none), 1 (pending), 2 (failed) or 3
 * (successful).
 */
public class TransactionResponse
{
	/**
	 * Null on a new instance, and null again after parsing when the reply has no errorCode member.
	 */
	private String errorCode;
	private String requestId;
	private String waitInterval;
	/**
	 * Stays 0 when the reply has no transactionStatus, because optInt falls back to 0 and a new
	 * instance also starts at 0.
	 */
	private int transactionStatus;
	
	public TransactionResponse()
	{
	}
	
	public String getErrorCode()
	{
		return errorCode;
	}
	
	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}
	
	public String getRequestId()
	{
		return requestId;
	}
	
	public void setRequestId(String requestId)
	{
		this.requestId = requestId;
	}
	
	public String getWaitInterval()
	{
		return waitInterval;
	}
	
	public void setWaitInterval(String waitInterval)
	{
		this.waitInterval = waitInterval;
	}
	
	public int getTransactionStatus()
	{
		return transactionStatus;
	}
	
	public void setTransactionStatus(int transactionStatus)
	{
		this.transactionStatus = transactionStatus;
	}
}
