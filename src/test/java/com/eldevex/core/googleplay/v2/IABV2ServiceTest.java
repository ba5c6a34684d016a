/*
 * Runs the in-app billing flow of EulaActivity with BillingStoreStandIn bound as the store. start
 * makes the main screen open directly, and the page's purchase, check and cancel requests are sent
 * as local broadcasts. What reaches the page is read back from the callback URLs that
 * HostTestRunner.pageCalls collects, and args turns them back into JSON text that each test
 * compares with the expected result. Each test calls start before anything else, and finish tears
 * down the screen it built.
 */
package com.eldevex.core.googleplay.v2;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.BillingStoreStandIn;
import com.android.vending.billing.IBillingStore;
import com.eldevex.core.googleplay.IABConstants;
import com.eldevex.core.service.preference.Preferences;
import com.eldevex.core.ui.EulaActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(HostTestRunner.class)
public class IABV2ServiceTest
{
	private static final String CB = "javascript:com.eldevex.nativecb.";
	private Application app;
	private BillingStoreStandIn store;
	/**
	 * The screen under test; replaced each time start runs.
	 */
	private ActivityController<EulaActivity> main;
	
	/** Main screen on an accepted EULA and a stored UI (no download); the store as the host gives it. */
	private void start(boolean withStore) throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// These values and the index file below must exist before setup, since the screen decides
		// what to show when it is created.
		app.getSharedPreferences(Preferences.PREFERENCES, 0).edit().putString(Preferences.EULA_ACCEPTED, "true")
				.putString(Preferences.LAST_VERSION_CODE, "1").commit();
		File index = new File(app.getFilesDir(), "uiAssets/index.htm");
		index.getParentFile().mkdirs();
		index.createNewFile();
		if (withStore)
		{
			store = new BillingStoreStandIn(app);
			// Binding to BillingStoreStandIn.COMPONENT then yields this object.
			shadowOf(app).setComponentNameAndServiceForBindService(BillingStoreStandIn.COMPONENT, store);
		}
		main = Robolectric.buildActivity(EulaActivity.class).setup();
		// The result is discarded so that later reads see only the calls the test itself triggers.
		HostTestRunner.pageCalls();
	}
	
	@After
	public void finish()
	{
		main.pause().stop().destroy();
	}
	
	private Intent page(String action, String sku, String payload)
	{
		// The page's request: action, product SKU and payload travel as extras of one
		// IABConstants.ACTION intent, and null values are put as null extras.
		return new Intent(IABConstants.ACTION).putExtra("iab_intent_action", action).putExtra("product_sku", sku).putExtra("payload", payload);
	}
	
	/** The argument of each callback of that name, read as JavaScript reads the single-quoted literal. */
	private static List<String> args(List<String> calls, String name) throws Exception
	{
		List<String> args = new ArrayList<String>();
		for (String call : calls)
		{
			if (call.startsWith(CB + name + "('"))
			{
				// Skips the prefix, the name and "('", drops the trailing "');", then unescapes
				// each backslash-escaped character; a call ending in ('{\"r\":\"Bob\'s\"}');
				// yields {"r":"Bob's"}.
				args.add(call.substring(CB.length() + name.length() + 2, call.length() - 3).replaceAll("\\\\(.)", "$1"));
			}
		}
		return args;
	}
	
	private static List<String> errors(List<String> calls) throws Exception
	{
		return args(calls, "onInAppBillingErrorCB");
	}
	
	private List<String> errorsAfter(Intent intent) throws Exception
	{
		// The request is sent the way the page sends it, inside the app through
		// LocalBroadcastManager.
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		return errors(HostTestRunner.pageCalls());
	}
	
	private static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on the runtime class itself, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
	
	@Test
	public void purchaseLeftAtCheckoutReachesPageAsCancelled() throws Exception
	{
		start(true);
		// Without payNextCheckout the purchase stays at checkout; the page gets CANCELLED with
		// code 1, and the payload comes back with its apostrophe and slash intact.
		assertEquals(List.of("{\"result\":\"CANCELLED\",\"error_code\":1,\"payload\":\"Bob's order/2\"}"),
				errorsAfter(page(IABConstants.ACTION_PURCHASE, "eldevex299", "Bob's order/2")));
	}
	
	@Test
	public void checkRestoresWithoutPurchases() throws Exception
	{
		start(true);
		// A check with no purchases still reports OK with code 0 and no payload.
		assertEquals(List.of("{\"result\":\"OK\",\"error_code\":0}"), errorsAfter(page(IABConstants.ACTION_CHECK, null, null)));
	}
	
	@Test
	public void cancelOpensStorePageOfThisPackage() throws Exception
	{
		start(true);
		// Cancelling reports nothing to the page and opens the market page of this package
		// instead.
		assertEquals(List.of(), errorsAfter(page(IABConstants.ACTION_CANCEL, null, null)));
		Intent opened = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=com.eldevex.core", opened.getDataString());
	}
	
	@Test
	public void withoutStorePurchaseFails() throws Exception
	{
		// No store given: the host binds, but with no binder.
		start(false);
		// FAILED with code 7, with the payload echoed.
		assertEquals(List.of("{\"result\":\"FAILED\",\"error_code\":7,\"payload\":\"buy-2\"}"),
				errorsAfter(page(IABConstants.ACTION_PURCHASE, "eldevex100", "buy-2")));
		
		// Nothing answers the store's intent: bindService returns false, so billing is unsupported.
		main.pause().stop().destroy();
		// The first screen is torn down before this, because start builds a new one and finish
		// only destroys the last.
		shadowOf(app).declareActionUnbindable(IBillingStore.ACTION_BIND);
		start(false);
		assertEquals(List.of("{\"result\":\"FAILED\",\"error_code\":7,\"payload\":\"buy-3\"}"),
				errorsAfter(page(IABConstants.ACTION_PURCHASE, "eldevex100", "buy-3")));
	}
	
	@Test
	public void disconnectWithPendingPurchaseReportsOnce() throws Exception
	{
		start(true);
		// sendBroadcastSync delivers the purchase at once, so it is pending when the store
		// connection drops.
		LocalBroadcastManager.getInstance(app).sendBroadcastSync(page(IABConstants.ACTION_PURCHASE, "eldevex100", "buy-4"));
		// Two disconnects on the same connection still give a single FAILED report with code 9.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(BillingStoreStandIn.COMPONENT);
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(BillingStoreStandIn.COMPONENT);
		// The store's late answer to the dropped request does not reach the page either.
		assertEquals(List.of("{\"result\":\"FAILED\",\"error_code\":9,\"payload\":\"buy-4\"}"), errors(HostTestRunner.pageCalls()));
	}
	
	@Test
	public void paidPurchaseChangesStateAndIsOwned() throws Exception
	{
		start(true);
		// The store completes the next checkout as paid.
		store.payNextCheckout();
		LocalBroadcastManager.getInstance(app).sendBroadcast(page(IABConstants.ACTION_PURCHASE, "eldevex199", "buy-5"));
		List<String> calls = HostTestRunner.pageCalls();
		// The state change carries purchaseJson, whose first order holds the SKU and payload, and
		// a non-empty signature.
		JSONObject change = new JSONObject(args(calls, "purchaseStateChangedCB").get(0));
		JSONObject order = new JSONObject(change.getString("purchaseJson")).getJSONArray("orders").getJSONObject(0);
		assertEquals("eldevex199", order.getString("productId"));
		assertEquals("buy-5", order.getString("developerPayload"));
		assertTrue(change.getString("signature").length() > 0);
		assertEquals(List.of("{\"result\":\"OK\",\"error_code\":0,\"payload\":\"buy-5\"}"), errors(calls));
		// Reads the private owned-items set of the activity's iab2Helper, which must now hold the
		// bought SKU.
		assertEquals(Set.of("eldevex199"), field(field(main.get(), "iab2Helper"), "mOwnedItems"));
	}
}
