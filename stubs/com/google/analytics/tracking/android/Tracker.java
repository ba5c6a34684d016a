// Stand-in for Google Analytics for Android SDK v2 (libGoogleAnalyticsV2): the library is not in
// the registries served here, so the members the app calls are written from their call sites.
// Each hit is logged and kept in the public list "sent" instead of going to Google.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker 
{
	/**
	 * One line per hit sent while not opted out, e.g. "event Ralnevan/Message Received/label/0".
	 */
	public final List<String> sent = new ArrayList<String>();
	
	private final GoogleAnalytics analytics;
	
	Tracker(GoogleAnalytics analytics)
	{
		this.analytics = analytics;
	}
	
	public void sendEvent(String category, String action, String label, Long value)
	{
		send("event " + category + "/" + action + "/" + label + "/" + value);
	}
	
	public void sendView(String screen)
	{
		send("view " + screen);
	}
	
	public void sendException(String description, boolean fatal)
	{
		send("exception " + description + "/" + fatal);
	}
	
	/**
	 * Each call is recorded as a hit of its own. In the SDK, setReferrer sends nothing by itself
	 * and only attaches the referrer to later hits.
	 */
	public void setReferrer(String referrer)
	{
		send("referrer " + referrer);
	}
	
	public void sendTransaction(Transaction transaction)
	{
		StringBuilder hit = new StringBuilder("transaction " + transaction.transactionId + "/" + transaction.affiliation
				+ "/" + transaction.totalCostInMicros + "/" + transaction.totalTaxInMicros + "/" + transaction.shippingCostInMicros);
		for (Transaction.Item item : transaction.items)
		{
			hit.append(" item " + item.sku + "/" + item.name + "/" + item.category + "/" + item.priceInMicros + "/" + item.quantity);
		}
		send(hit.toString());
	}
	
	private void send(String hit)
	{
		if (analytics.getAppOptOut())
		{
			Log.i("Tracker", "opted out, dropped: " + hit);
			return;
		}
		Log.i("Tracker", hit);
		sent.add(hit);
	}
}
