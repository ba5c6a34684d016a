package com.eldevex.core.googleplay.v2;

import android.content.Context;
import android.util.Log;

/**
 * Client of the store's billing service: binds to it, checks support, requests purchases,
 * restores transactions and unbinds.
 */
public class IABV2Service
{
	private Context context;
	private IABV2Helper helper;
	
	public IABV2Service()
	{
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	public void setHelper(IABV2Helper helper)
	{
		this.helper = helper;
	}
	
	/**
	 * Placeholder (issue 8): must bind to the billing service and ask it. Until then billing is
	 * reported as not supported, so that the main screen (which builds the billing helper in
	 * onCreate) still starts.
	 */
	public boolean checkBillingSupported()
	{
		Log.w("IABV2Service#checkBillingSupported", "issue 8: billing client not written yet, reporting unsupported");
		return false;
	}
	
	/**
	 * Placeholder (issue 8): as checkBillingSupported(), for the given item type ("subs").
	 */
	public boolean checkBillingSupported(String itemType)
	{
		Log.w("IABV2Service#checkBillingSupported", "issue 8: billing client not written yet, reporting " + itemType + " unsupported");
		return false;
	}
	
	public void requestPurchase(String itemId, String itemType, String developerPayload)
	{
		throw new UnsupportedOperationException("issue 8: IABV2Service.requestPurchase");
	}
	
	public void restoreTransactions()
	{
		throw new UnsupportedOperationException("issue 8: IABV2Service.restoreTransactions");
	}
	
	/**
	 * Placeholder (issue 8): must unbind from the billing service. Nothing is bound yet, so this
	 * does nothing (it runs in the main screen's onDestroy).
	 */
	public void unbind()
	{
	}
	
	/**
	 * A purchase request sent to the billing service.
	 */
	public static class PurchaseRequest
	{
		public String mDeveloperPayload;
	}
	
	/**
	 * A restore-transactions request sent to the billing service.
	 */
	public static class RestoreTransactionsMessage
	{
	}
}
