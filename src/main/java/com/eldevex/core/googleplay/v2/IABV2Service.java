/*
 * Drives each billing call as a request object through a cycle of binding, queueing, sending and
 * answering. A request made while no store is connected waits in pendingRequests until
 * onServiceConnected sends it. run then either answers it at once or, when the store took a
 * request answered later, files it in sentRequests by id until storeReceiver gets the matching
 * ACTION_RESPONSE. The receiver is registered exactly while store is set, and disconnect undoes
 * both together. setContext and setHelper must be called before any request, since binding, the
 * receiver and the disconnect path use them.
 */
package com.eldevex.core.googleplay.v2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IBillingStore;
import com.eldevex.core.googleplay.IABConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the store's billing service: binds to it, checks support, requests purchases,
 * restores transactions and unbinds. Requests made before the service is connected wait for it.
 * The store takes a purchase or a restore at once and answers it later by a broadcast; every
 * answer goes through IABV2ResponseHandler to the registered observers.
 */
public class IABV2Service
{
	/**
	 * Request ids are unique in the process, so no client takes the answer to another's request.
	 */
	private static long nextRequestId = 1;
	
	private Context context;
	private IABV2Helper helper;
	/**
	 * The store's service while it is connected, null otherwise.
	 */
	private IBillingStore store;
	/**
	 * True once bindService succeeded, so unbind calls unbindService only when there is a binding
	 * to drop.
	 */
	private boolean bound;
	/**
	 * Requests waiting for the connection; emptied when it comes, or by unbind, which gives them
	 * no answer.
	 */
	private final List<BillingRequest> pendingRequests = new ArrayList<BillingRequest>();
	/**
	 * Requests the store took and will answer by ACTION_RESPONSE, by request id.
	 */
	private final Map<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();
	
	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			IBillingStore connected = IBillingStore.Stub.asInterface(binder);
			// The receiver is registered only when no store was set yet, so a second connection
			// doesn't register it twice; a null binder leaves store null.
			if (store == null && connected != null)
			{
				IntentFilter filter = new IntentFilter(IBillingStore.ACTION_RESPONSE);
				filter.addAction(IBillingStore.ACTION_PURCHASE_STATE_CHANGED);
				context.registerReceiver(storeReceiver, filter);
				store = connected;
			}
			// A copy is walked because an observer answering a request may send another one, which
			// would otherwise land in the list being walked.
			List<BillingRequest> requests = new ArrayList<BillingRequest>(pendingRequests);
			pendingRequests.clear();
			for (BillingRequest request : requests)
			{
				if (store == null)
				{
					// No store answers the binding.
					request.respond(IABConstants.ResponseCode.BILLING_NOT_SUPPORTED);
				}
				else
				{
					run(request);
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Requests the store took die with it; the helper reports a purchase still waiting.
			disconnect();
			helper.onServiceDisconnected();
		}
	};
	
	private final BroadcastReceiver storeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context receiverContext, Intent intent)
		{
			if (IBillingStore.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction()))
			{
				IABV2ResponseHandler.purchaseResponse(context, intent.getStringExtra(IBillingStore.EXTRA_PURCHASE_JSON),
						intent.getStringExtra(IBillingStore.EXTRA_SIGNATURE));
			}
			else
			{
				// A missing id reads as -1, which matches no request since ids start at 1, and an
				// unknown id is ignored. Removing the entry means a repeated answer is dropped.
				BillingRequest request = sentRequests.remove(intent.getLongExtra(IBillingStore.EXTRA_REQUEST_ID, -1));
				if (request != null)
				{
					// A missing response code reads as -1 and becomes RESULT_ERROR.
					request.respond(responseCode(intent.getIntExtra(IBillingStore.EXTRA_RESPONSE_CODE, -1)));
				}
			}
		}
	};
	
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
	 * Whether the store supports in-app billing. False when the store can't be reached. When the
	 * service is not connected yet, the answer comes later to the observers' onBillingSupported
	 * and this returns true for the request sent.
	 */
	public boolean checkBillingSupported()
	{
		return checkBillingSupported("inapp");
	}
	
	/**
	 * As checkBillingSupported(), for the given item type ("inapp" or "subs").
	 */
	public boolean checkBillingSupported(String itemType)
	{
		CheckBillingSupported request = new CheckBillingSupported(itemType);
		// When the store is connected, run answers the check at once and sets supported. Otherwise
		// send only queues it, supported stays true and the result comes later. A failed bind
		// returns false without calling any observer.
		return send(request) && request.supported;
	}
	
	public void requestPurchase(String itemId, String itemType, String developerPayload)
	{
		PurchaseRequest request = new PurchaseRequest(itemId, itemType, developerPayload);
		if (!send(request))
		{
			// Observers hear of a failed bind as BILLING_NOT_SUPPORTED, the same answer given when
			// the binding connects but no store answers it.
			request.respond(IABConstants.ResponseCode.BILLING_NOT_SUPPORTED);
		}
	}
	
	public void restoreTransactions()
	{
		RestoreTransactionsMessage request = new RestoreTransactionsMessage();
		if (!send(request))
		{
			request.respond(IABConstants.ResponseCode.BILLING_NOT_SUPPORTED);
		}
	}
	
	public void unbind()
	{
		disconnect();
		// Queued requests are dropped without any answer to the observers.
		pendingRequests.clear();
		if (bound)
		{
			context.unbindService(connection);
			bound = false;
		}
	}
	
	/**
	 * Sends the request to the connected store, or binds to the store and keeps the request until
	 * the service is connected. False when the store can't be bound.
	 */
	private boolean send(BillingRequest request)
	{
		if (store != null)
		{
			run(request);
			return true;
		}
		// Queued before binding so it is in the list whenever onServiceConnected runs; each call
		// made while unconnected binds again.
		pendingRequests.add(request);
		Intent intent = new Intent(IBillingStore.ACTION_BIND);
		intent.setPackage(IBillingStore.STORE_PACKAGE);
		if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			bound = true;
			return true;
		}
		pendingRequests.remove(request);
		return false;
	}
	
	private void run(BillingRequest request)
	{
		try
		{
			int code = request.sendTo(store);
			// E.g. code 0 for a purchase files it under its id, while code 1 answers
			// RESULT_USER_CANCELED now; a support check is always answered now.
			if (code == IBillingStore.RESULT_OK && request.answeredLater())
			{
				sentRequests.put(request.requestId, request);
			}
			else
			{
				request.respond(responseCode(code));
			}
		}
		catch (RemoteException e)
		{
			request.respond(IABConstants.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}
	
	private void disconnect()
	{
		if (store != null)
		{
			// Unregistering only while store is set mirrors the registration in
			// onServiceConnected.
			context.unregisterReceiver(storeReceiver);
			store = null;
		}
		// Requests the store took get no answer once this is cleared.
		sentRequests.clear();
	}
	
	/**
	 * The store's codes are the first constants of ResponseCode, in the same order.
	 */
	private static IABConstants.ResponseCode responseCode(int code)
	{
		// E.g. 4 gives RESULT_ITEM_UNAVAILABLE, while 7 or -1 gives RESULT_ERROR.
		if (code < 0 || code > IABConstants.ResponseCode.RESULT_ERROR.ordinal())
		{
			return IABConstants.ResponseCode.RESULT_ERROR;
		}
		return IABConstants.ResponseCode.values()[code];
	}
	
	abstract class BillingRequest
	{
		/**
		 * Taken when the request is built, before it waits or is sent; it is the key in
		 * sentRequests.
		 */
		final long requestId = nextRequestId++;
		
		/**
		 * Sends the request; returns the store's response code.
		 */
		abstract int sendTo(IBillingStore store) throws RemoteException;
		
		/**
		 * Whether the store answers later, by ACTION_RESPONSE, once it took the request.
		 */
		boolean answeredLater()
		{
			return true;
		}
		
		abstract void respond(IABConstants.ResponseCode responseCode);
	}
	
	private class CheckBillingSupported extends BillingRequest
	{
		private final String itemType;
		/**
		 * A request still waiting for the service counts as supported.
		 */
		private boolean supported = true;
		
		CheckBillingSupported(String itemType)
		{
			this.itemType = itemType;
		}
		
		@Override
		int sendTo(IBillingStore store) throws RemoteException
		{
			return store.checkSupport(context.getPackageName(), itemType);
		}
		
		@Override
		boolean answeredLater()
		{
			return false;
		}
		
		@Override
		void respond(IABConstants.ResponseCode responseCode)
		{
			// Only RESULT_OK counts as supported; checkBillingSupported reads the field right
			// after send.
			supported = responseCode == IABConstants.ResponseCode.RESULT_OK;
			IABV2ResponseHandler.checkBillingSupportedResponse(supported, itemType);
		}
	}
	
	/**
	 * A purchase request sent to the billing service.
	 */
	public class PurchaseRequest extends BillingRequest
	{
		final String mItemId;
		final String mItemType;
		/**
		 * Public and mutable; sendTo reads it when the request is actually sent, which may be
		 * after the connection comes.
		 */
		public String mDeveloperPayload;
		
		PurchaseRequest(String itemId, String itemType, String developerPayload)
		{
			mItemId = itemId;
			mItemType = itemType;
			mDeveloperPayload = developerPayload;
		}
		
		@Override
		int sendTo(IBillingStore store) throws RemoteException
		{
			return store.requestPurchase(context.getPackageName(), requestId, mItemId, mItemType, mDeveloperPayload);
		}
		
		@Override
		void respond(IABConstants.ResponseCode responseCode)
		{
			IABV2ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}
	
	/**
	 * A restore-transactions request sent to the billing service.
	 */
	public class RestoreTransactionsMessage extends BillingRequest
	{
		@Override
		int sendTo(IBillingStore store) throws RemoteException
		{
			return store.restoreTransactions(context.getPackageName(), requestId);
		}
		
		@Override
		void respond(IABConstants.ResponseCode responseCode)
		{
			IABV2ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}
}
