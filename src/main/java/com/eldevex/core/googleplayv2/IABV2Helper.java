/*
 * Wraps an in-app billing service for one EulaActivity and reports each billing response code as a
 * local broadcast. The constructor registers a purchase observer, asks the service whether billing
 * and subscriptions are supported, and stores both answers as flags. Purchase, restore and
 * subscription-edit requests first pass checkBilling, which turns a missing capability into an
 * error report. Observer callbacks either update the in-memory set of owned SKUs or forward
 * response codes to onErrorResponseCode. That method builds a JSON result and sends it under
 * ACTION. A static pending payload links buyItem to later responses and to a service disconnect.
 */
package com.eldevex.core.googleplayv2;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.service.json.JSONObjectEscaper;
import com.eldevex.core.ui.EulaActivity;
import com.eldevex.core.util.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IABV2Helper {

    /**
     * Plain holder pairing a product SKU with a display description and its product kind; all
     * fields are public and can be reassigned.
     */
    public static class CatalogEntry {
        public String sku;
        public String desc;
        public Managed managed;

        public CatalogEntry( String sku, String desc, Managed managed ) {
            this.sku = sku;
            this.desc = desc;
            this.managed = managed;
        }
    }

    private enum Managed { MANAGED, UNMANAGED, SUBSCRIPTION }

    /**
     * The array reference is fixed, but its elements can still be replaced. All entries are
     * SUBSCRIPTION except the last two, which are MANAGED.
     */
    public static final CatalogEntry[] CATALOG = new CatalogEntry[] {
            new CatalogEntry( "eldevex100", "Basic $0.99",
                Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex101", "Test $1.01",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex102", "Test $1.02",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex103", "Test $1.03",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex104", "Test $1.04",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex105", "Test $1.05",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex106", "Test $1.06",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex107", "Test $1.07",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex108", "Test $1.08",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex109", "Test $1.09",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex110", "Test $1.10",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex111", "Test $1.11",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex112", "Test $1.12",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex113", "Test $1.13",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex114", "Test $1.14",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex115", "Test $1.15",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex116", "Test $1.16",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex117", "Test $1.17",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex118", "Test $1.18",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex119", "Test $1.19",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex120", "Test $1.20",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex121", "Now with a free trial! $1.21",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex199", "Intermediate $1.99",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "eldevex299", "Advanced $2.99",
                    Managed.SUBSCRIPTION ),
            new CatalogEntry( "android.test.purchased", "Expert $4.99 (beta!!!)",
                    Managed.MANAGED ),
            new CatalogEntry( "testproduct", "Expert $4.99 (beta!!!)",
                   Managed.MANAGED ),
    };

    /**
     * Keys for intent extras. The broadcast built in onErrorResponseCode sets only EXTRA_ACTION
     * and EXTRA_ERROR, plus a literal "extra_code" key that has no constant.
     */
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_PURCHASE_JSON = "purchase_json";
    public static final String EXTRA_SIGNATURE = "signature";
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_SKU = "product_sku";
    public static final String EXTRA_ACTION = "iab_intent_action";

    /**
     * Resolves to "com.eldevex.core.googleplayv2", so ACTION is
     * "com.eldevex.core.googleplayv2.iab_action". Moving this class to another package changes
     * every action string that receivers match on.
     */
    private static final String APP_PACKAGE = IABV2Helper.class.getPackage().getName();

    /**
     * Every broadcast from this class uses this single action. The specific kind, such as
     * ACTION_ERROR, travels in the EXTRA_ACTION extra, so receivers filter on ACTION and then read
     * that extra.
     */
    public static final String ACTION = APP_PACKAGE + ".iab_action";

    public static final String ACTION_PURCHASE = APP_PACKAGE + ".iab_purchase";
    public static final String ACTION_CHECK = APP_PACKAGE + ".iab_check";
    public static final String ACTION_CANCEL = APP_PACKAGE + ".iab_cancel";
    public static final String ACTION_RESTORE = APP_PACKAGE + ".iab_restore";
    public static final String ACTION_CHANGE = APP_PACKAGE + ".iab_purchase_change";
    public static final String ACTION_ERROR = APP_PACKAGE + ".iab_error";

    // payload of the purchase still waiting for an answer, empty if none
    private static String lastKnownPayload = "";

    /**
     * Set once in the constructor and never rechecked. checkBilling needs both flags to be true
     * before any request goes out.
     */
    private boolean billingSupported, subsSupported;
    private IABV2Service bService;
    private Handler handler;
    private final EulaActivity context;
    private PurchaseObserver pObserver;

    /**
     * Starts empty for each helper instance; only onPurchaseStateChange adds or removes entries.
     */
    private Set<String> mOwnedItems = new HashSet<String>();

    public IABV2Helper ( EulaActivity context ) {
        this.context = context;
        handler = new Handler();
        pObserver = new PSPurchaseObserver( handler );
        bService = new IABV2Service();
        bService.setContext( context );
        bService.setHelper( this );
        // REGISTER THE OBSERVER FOR PURCHASE UPDATES
        IABV2ResponseHandler.register( pObserver );
        // CHECK THAT THE BILLING IS ACTUALLY SUPPORTED
        billingSupported = bService.checkBillingSupported();
        if ( ! billingSupported ) {
            LogUtil.e( "IABV2Helper#IABV2Helper",
                "BILLING NOT SUPPORTED!",
                context );
        }
        // CHECK THAT THE SUBSCRIPTIONS ARE ACTUALLY SUPPORTED
        subsSupported = bService.checkBillingSupported( "subs" );
        if ( ! subsSupported ) {
            LogUtil.e( "IABV2Helper#IABV2Helper",
                     "SUBSCRIPTIONS NOT SUPPORTED!",
                     context );
        }
    }

    public void toDoOnStart() {
        // register again when started
        IABV2ResponseHandler.register( pObserver );
    }

    public void toDoOnStop() {
        // unregister while stopped
        IABV2ResponseHandler.unregister( pObserver );
    }

    /**
     * After unbinding, later requests through bService have no live connection, so this should be
     * the last call on the helper.
     */
    public void toDoOnDestroy() {
        // unbind the service connection
        bService.unbind();
    }

    /**
     * Billing support is tested before subscription support, so when both are missing the code
     * reported is BILLING_NOT_SUPPORTED. The payload is passed through so that a matching pending
     * payload is cleared. For example, checkBilling("p1") with billing unsupported while "p1" is
     * pending sends a FAILED broadcast and resets the pending payload to "".
     */
    private boolean checkBilling( String payload ) {
        boolean result = false;
        if ( ! billingSupported ) {
            onErrorResponseCode( Consts.ResponseCode.BILLING_NOT_SUPPORTED, payload );
        } else if ( ! subsSupported ) {
            onErrorResponseCode( Consts.ResponseCode.SUBSCRIPTIONS_NOT_SUPPORTED, payload );
        } else {
            result = true;
        }
        return result;
    }

    public void editSubscriptions(){
        if ( checkBilling( "" ) ) {
            String pkg = context.getPackageName();
            Intent intent = new Intent( Intent.ACTION_VIEW,
                    Uri.parse( "market://details?id=" + pkg ) );
            context.startActivity( intent );
        }
    }

    /**
     * Results come back asynchronously through onRestoreTransactionsResponse and
     * onPurchaseStateChange, not through a return value.
     */
    public void restoreTransactions() {
        if ( checkBilling( "" ) ) {
            bService.restoreTransactions();
        }
    }

    /**
     * The payload is recorded before the request so that a response or a disconnect can be matched
     * to it. A second buyItem call overwrites it, so only the latest purchase is tracked. The type
     * is always "subs", whatever kind the SKU has in CATALOG.
     */
    public void buyItem( final String sku, final String payload){
        if ( checkBilling( payload ) ) {
            lastKnownPayload = payload;
            bService.requestPurchase( sku, "subs", payload );
        }
    }

    /**
     * Built with the Handler created in the constructor, which is bound to the looper of the
     * thread that constructed the helper.
     */
    private class PSPurchaseObserver extends PurchaseObserver {
        public PSPurchaseObserver( Handler handler ) {
            super( IABV2Helper.this.context, handler );
        }

        @Override
        public void onBillingSupported( boolean supported, String type ) {
            // ignored
        }

        @Override
        public void onPurchaseStateChange ( Consts.PurchaseState purchaseState, final String sku,
                int quantity, long purchaseTime, String developerPayload ) {
            // PURCHASED adds the SKU and CANCELED or REFUNDED removes it; any other state leaves
            // the set unchanged. Because it is a Set, repeated PURCHASED updates keep one entry.
            // Quantity, time and payload are ignored.
            if ( purchaseState == Consts.PurchaseState.PURCHASED ) {
                // ADD ITEM AS "OWNED"
                mOwnedItems.add( sku );
            } else if ( purchaseState == Consts.PurchaseState.CANCELED ||
                        purchaseState == Consts.PurchaseState.REFUNDED ) {
                // REMOVE AS "OWNED"
                mOwnedItems.remove( sku );
            }
        }

        @Override
        public void onRequestPurchaseResponse( IABV2Service.PurchaseRequest request,
                Consts.ResponseCode responseCode ) {
            // Every purchase response, RESULT_OK included, goes through the error path. That path
            // sends the OK or failure broadcast and clears the pending payload when it matches the
            // request's payload.
            onErrorResponseCode( responseCode, request.mDeveloperPayload );
        }

        @Override
        public void onRestoreTransactionsResponse( IABV2Service.RestoreTransactionsMessage request,
                Consts.ResponseCode responseCode ) {
            // No payload is passed, so "" is used and a non-empty pending purchase payload is left
            // untouched.
            onErrorResponseCode( responseCode );
        }
    }

    public void onServiceDisconnected() {
        // Reports a disconnect only while a buyItem payload is still unanswered. Passing that
        // payload makes onErrorResponseCode clear it, so a second disconnect does not report
        // again.
        if ( ! Text.isNull( lastKnownPayload ) ) {
            LogUtil.e( "IABV2Helper#onServiceDisconnected",
                    "Service disconnected with pending payload!",
                    context );
            onErrorResponseCode( Consts.ResponseCode.SERVICE_DISCONNECTED, lastKnownPayload );
        }
    }

    public void onErrorResponseCode( Consts.ResponseCode code ) {
        onErrorResponseCode( code, "" );
    }

    public void onErrorResponseCode( Consts.ResponseCode code, String payload ) {
        // the pending payload has been answered
        if ( lastKnownPayload.equals( payload ) ) {
            lastKnownPayload = "";
        }

        // Maps codes to result strings: RESULT_OK gives "OK", RESULT_USER_CANCELED gives
        // "CANCELLED", and every other code, including the unsupported and disconnected cases,
        // stays "FAILED".
        String result = "FAILED";

        try {
            if ( code == Consts.ResponseCode.RESULT_OK ) {
                LogUtil.i( "EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse",
                        "Purchase OK",
                        context );
                result = "OK";
            } else if ( code == Consts.ResponseCode.RESULT_USER_CANCELED ) {
                LogUtil.w( "EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse",
                        "user canceled purchase",
                        context );
                result = "CANCELLED";
            } else if ( code == Consts.ResponseCode.BILLING_NOT_SUPPORTED ) {
                LogUtil.e( "EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse",
                        "billing unsupported or binding error",
                        context );
            } else if ( code == Consts.ResponseCode.SUBSCRIPTIONS_NOT_SUPPORTED ) {
                LogUtil.e( "EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse",
                        "subscriptions not supported",
                        context );
            } else if ( code == Consts.ResponseCode.SERVICE_DISCONNECTED ) {
                LogUtil.e( "EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse",
                        "Google Play crashed",
                        context );
            } else {
                LogUtil.e( "EulaActivity.PSPurchaseObserver#onRequestPurchaseResponse",
                        "purchase failed: " + code.toString(),
                        context );
            }
            // The number sent is the enum ordinal, so reordering Consts.ResponseCode changes the
            // codes that receivers see.
            int errorCode = code.ordinal();
            JSONObject errorObject = new JSONObject();
            errorObject.put( "result", result );
            errorObject.put( "error_code", errorCode );
            // The payload key is added only when Text.isNull does not flag the payload. A cancel
            // with payload "abc" yields result "CANCELLED", the cancel ordinal as error_code, and
            // payload "abc".
            if ( ! Text.isNull( payload ) ) {
                errorObject.put( "payload", payload );
            }
            Intent intent = new Intent( ACTION );
            intent.putExtra( EXTRA_ACTION, ACTION_ERROR );
            // The JSON goes through JSONObjectEscaper as a string, while the same ordinal is also
            // sent as a plain int under "extra_code".
            intent.putExtra( EXTRA_ERROR, JSONObjectEscaper.jsonObjectToString( errorObject ) );
            intent.putExtra( "extra_code", errorCode );
            // Delivered only inside this app's process, to receivers registered for ACTION with
            // this LocalBroadcastManager.
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
        } catch ( JSONException e ) {
            // If a put throws, no broadcast is sent and only the stack trace is printed, although
            // the pending payload has already been cleared.
            e.printStackTrace();
        }
    }
}
