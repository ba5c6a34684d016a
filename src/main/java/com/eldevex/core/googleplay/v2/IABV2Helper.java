/*
 * Wraps an in-app billing service for an activity: it checks once, at construction, whether
 * billing and subscriptions are supported, forwards purchase and restore requests to the service,
 * and reports each outcome as a local broadcast. Billing callbacks arrive through an inner
 * observer registered with the response handler, which updates the owned-items set and routes
 * responses into onErrorResponseCode. The static lastKnownPayload remembers the payload of the
 * latest purchase until a response with the same payload is handled, so a service disconnect can
 * still report that purchase as failed. The lifecycle methods register and unregister the observer
 * and unbind the service.
 */
package com.eldevex.core.googleplay.v2;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.googleplay.IABConstants;
import com.eldevex.core.service.json.JSONObjectEscaper;
import com.eldevex.core.ui.EulaActivity;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IABV2Helper {
	private final EulaActivity context;
	private IABV2Service bService;
	private PurchaseObserver pObserver;
	private boolean billingSupported;
	private boolean subsSupported;
	private Handler handler;
	/**
	 * Static, so it is shared by every helper instance; it is reset to the empty string when a
	 * response carrying the same payload is handled.
	 */
	private static String lastKnownPayload = "";
	
	/**
	 * The items currently owned by the user, as reported by purchase state changes.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
		
	/**
	 * Each entry pairs a SKU with a display description and its kind; the entries are
	 * subscriptions except the last two, which are managed.
	 */
	public static final CatalogEntry[] CATALOG = new CatalogEntry[] {
	    new CatalogEntry("eldevex100", "Basic $0.99", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex101", "Test $1.01", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex102", "Test $1.02", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex103", "Test $1.03", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex104", "Test $1.04", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex105", "Test $1.05", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex106", "Test $1.06", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex107", "Test $1.07", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex108", "Test $1.08", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex109", "Test $1.09", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex110", "Test $1.10", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex111", "Test $1.11", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex112", "Test $1.12", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex113", "Test $1.13", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex114", "Test $1.14", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex115", "Test $1.15", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex116", "Test $1.16", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex117", "Test $1.17", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex118", "Test $1.18", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex119", "Test $1.19", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex120", "Test $1.20", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex121", "Now with a free trial! $1.21", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex199", "Intermediate $1.99", Managed.SUBSCRIPTION),
	    new CatalogEntry("eldevex299", "Advanced $2.99", Managed.SUBSCRIPTION),
	    
	    new CatalogEntry("android.test.purchased", "Expert $4.99 (beta!!!)",
	            Managed.MANAGED),
	    new CatalogEntry("testproduct", "Expert $4.99 (beta!!!)",
	            Managed.MANAGED),
	};
	
	public IABV2Helper(EulaActivity context) {
		this.context = context;
		handler = new Handler();
		pObserver = this.new PSPurchaseObserver(this.handler);
		bService = new IABV2Service();
		bService.setContext(context);
		bService.setHelper(this);
		
		// Register for possible in-app billing responses
		IABV2ResponseHandler.register(pObserver);
		
		// Test if Google Play is installed and supports In-app billing
        billingSupported = bService.checkBillingSupported();
        if (!billingSupported){
        	LogUtil.e("IABV2Helper#IABV2Helper", "BILLING NOT SUPPORTED!", context);
        }

        // Test if Google Play is installed and supports subscriptions
        subsSupported = bService.checkBillingSupported("subs");
        if (!subsSupported){
        	LogUtil.e("IABV2Helper#IABV2Helper", "SUBSCRIPTIONS NOT SUPPORTED!", context);
        }
	}
	
	public void toDoOnStart(){
		IABV2ResponseHandler.register(pObserver);
	}
	
	public void toDoOnStop(){
		IABV2ResponseHandler.unregister(pObserver);
	}
	
	public void toDoOnDestroy(){
		bService.unbind();
	}

	/**
	 * Kinds a catalog entry can have.
	 */
	private static enum Managed { MANAGED, UNMANAGED, SUBSCRIPTION }
	
	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Google Play sends 
	 * messages to this application.
	 */
	private class PSPurchaseObserver extends PurchaseObserver {
        public PSPurchaseObserver(Handler handler) {
            super(context, handler);
        }
        
        @Override
        public void onBillingSupported(boolean supported, String type) { }

        /**
         * PURCHASED adds the item and CANCELED or REFUNDED remove it; any other state leaves the
         * set unchanged, and a repeated purchase of the same item is a no-op because the set holds
         * each SKU once.
         */
        @Override
        public void onPurchaseStateChange(IABConstants.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {

            if (purchaseState == IABConstants.PurchaseState.PURCHASED) {
                mOwnedItems.add(itemId);
            } else if (purchaseState == IABConstants.PurchaseState.CANCELED || purchaseState==IABConstants.PurchaseState.REFUNDED) {
                mOwnedItems.remove(itemId);
            }
        }

        @Override
        public void onRequestPurchaseResponse(IABV2Service.PurchaseRequest request, IABConstants.ResponseCode responseCode) {
            // Every purchase response, RESULT_OK included, is forwarded with the request's
            // payload, so a matching pending payload is cleared and a broadcast is sent.
            onErrorResponseCode(responseCode, request.mDeveloperPayload);
        }

        @Override
        public void onRestoreTransactionsResponse(IABV2Service.RestoreTransactionsMessage request,
                IABConstants.ResponseCode responseCode) {
        	// Restore responses carry no payload, so the broadcast has none and a pending purchase
        	// payload is left in place.
        	onErrorResponseCode(responseCode);
        }
    }
	
	public static class CatalogEntry {
	    public String sku;
	    public String desc;
	    public Managed managed;
	    
	    public CatalogEntry(String sku, String desc, Managed managed) {
	        this.sku = sku;
	        this.desc = desc;
	        this.managed = managed;
	    }
	}
	
	/**
	 * Both flags must hold. Billing is tested first, so when both are unsupported only
	 * BILLING_NOT_SUPPORTED is broadcast. On false, a failure has already been broadcast with the
	 * given payload.
	 */
	private boolean checkBilling(String payload)
	{
		boolean result=false;
		
		if (!this.billingSupported) {
			onErrorResponseCode(IABConstants.ResponseCode.BILLING_NOT_SUPPORTED, payload);
		} else if (!this.subsSupported) {
			onErrorResponseCode(IABConstants.ResponseCode.SUBSCRIPTIONS_NOT_SUPPORTED, payload);
		}else{
			result=true;
		}

		return result;
	}
	
	public void editSubscriptions(){
		if (checkBilling("")){
			String packageName = context.getPackageName();
	        Intent myIntent = new Intent(Intent.ACTION_VIEW, 
	        		Uri.parse("market://details?id="+packageName));
	        context.startActivity(myIntent);
	    }
	}
	
	/**
	 * Restore all transactions
	 */
	public void restoreTransactions(){
		if (checkBilling("")){
			bService.restoreTransactions();
		}
	}
	
	public void buyItem(String item, String payLoad){
		if (checkBilling(payLoad)){
			// Stored before the request so that, if the service disconnects before responding,
			// onServiceDisconnected can still report this purchase as failed.
			lastKnownPayload=payLoad;
			// The purchase is always requested as type "subs", whatever kind the item has in the
			// catalog.
			bService.requestPurchase(item, "subs", payLoad);
		}
	}

	public void onServiceDisconnected(){
		// Reports only while a purchase payload is pending; the error call then clears it, because
		// its payload equals lastKnownPayload.
		if (!Text.isNull(lastKnownPayload)){
			LogUtil.e("IABV2Helper#onServiceDisconnected", "Service disconnected with pending payload!", context);
			onErrorResponseCode(IABConstants.ResponseCode.SERVICE_DISCONNECTED, lastKnownPayload);
		}
	}
	
	public void onErrorResponseCode(IABConstants.ResponseCode responseCode){
		this.onErrorResponseCode(responseCode, "");
	}
	
	/**
	 * Grab the result of handling Google Play and broadcast it as an Intent
	 * into the client application
	 * @param responseCode error codes (though the OK code is included here)
	 * @param payload Empty string if not available
	 */
	public void onErrorResponseCode(IABConstants.ResponseCode responseCode, String payload){
		//Clear stored, potential payload
		if (lastKnownPayload.equals(payload)){
			// Cleared only on a match, so a response for a different payload, such as a restore
			// with an empty one, leaves a pending purchase intact.
			lastKnownPayload="";
		}
		
		try {
			String result;
			
			// Only RESULT_OK and RESULT_USER_CANCELED get their own result strings; every other
			// code becomes FAILED, differing only in the logged message.
			if (responseCode==IABConstants.ResponseCode.RESULT_OK){
				LogUtil.i("EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse", "Purchase OK", context);
				result="OK";
			}else if (responseCode==IABConstants.ResponseCode.RESULT_USER_CANCELED){
				LogUtil.w("EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse", "user canceled purchase", context);
				result="CANCELLED";
			}else if (responseCode==IABConstants.ResponseCode.BILLING_NOT_SUPPORTED){
				LogUtil.e("EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse", "billing unsupported or binding error", context);
				result="FAILED";
			}else if (responseCode==IABConstants.ResponseCode.SUBSCRIPTIONS_NOT_SUPPORTED){
				LogUtil.e("EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse", "subscriptions not supported", context);
				result="FAILED";
			}else if (responseCode==IABConstants.ResponseCode.SERVICE_DISCONNECTED){
				LogUtil.e("EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse", "Google Play crashed", context);
				result="FAILED";
			}else{
				LogUtil.e("EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse", "purchase failed: "+responseCode.toString(), context);
				result="FAILED";
			}
			
			// The error code is the enum ordinal, so reordering the constants of
			// IABConstants.ResponseCode changes the numbers receivers see.
			int code = responseCode.ordinal();
			
			JSONObject errorObject = new JSONObject();
			errorObject.put("result", result);
			errorObject.put("error_code", code);
			
			// The payload key is added only when a payload is present, so receivers must treat it
			// as optional.
			if (!Text.isNull(payload)){
				errorObject.put("payload", payload);
			}
			
			//Broadcast the result locally
			Intent intent = new Intent(IABConstants.ACTION);
			// The JSON string and the bare ordinal travel as separate extras;
			// LocalBroadcastManager delivers them only to receivers inside this app's process.
			intent.putExtra("iab_intent_action", IABConstants.ACTION_ERROR);
			intent.putExtra("error", JSONObjectEscaper.jsonObjectToString(errorObject));
			intent.putExtra("extra_code", code);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			
		} catch (JSONException e) {
			// If building the JSON fails, nothing is broadcast and the exception is only printed,
			// although a matching pending payload has already been cleared.
			e.printStackTrace();
		}
	}
}
