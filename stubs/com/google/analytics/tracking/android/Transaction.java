// Stand-in for Google Analytics for Android SDK v2 (libGoogleAnalyticsV2): the library is not in
// the registries served here, so the members the app calls are written from their call sites.
// A plain value holder that the stand-in Tracker records.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Builders take a transaction's id and total cost, or an item's sku, name, price and quantity, up
 * front and the optional fields through chained setters; build copies these into package-visible
 * final fields, and items are appended to a built transaction.
 */
public class Transaction 
{
	final String transactionId;
	final long totalCostInMicros;
	final String affiliation;
	final long totalTaxInMicros;
	final long shippingCostInMicros;
	final List<Item> items = new ArrayList<Item>();
	
	private Transaction(Builder builder)
	{
		transactionId = builder.transactionId;
		totalCostInMicros = builder.totalCostInMicros;
		affiliation = builder.affiliation;
		totalTaxInMicros = builder.totalTaxInMicros;
		shippingCostInMicros = builder.shippingCostInMicros;
	}
	
	public void addItem(Item item)
	{
		items.add(item);
	}
	
	public static class Builder 
	{
		private final String transactionId;
		private final long totalCostInMicros;
		private String affiliation;
		private long totalTaxInMicros;
		private long shippingCostInMicros;
		
		public Builder(String transactionId, long totalCostInMicros)
		{
			this.transactionId = transactionId;
			this.totalCostInMicros = totalCostInMicros;
		}
		
		public Builder setAffiliation(String affiliation)
		{
			this.affiliation = affiliation;
			return this;
		}
		
		public Builder setTotalTaxInMicros(long totalTaxInMicros)
		{
			this.totalTaxInMicros = totalTaxInMicros;
			return this;
		}
		
		public Builder setShippingCostInMicros(long shippingCostInMicros)
		{
			this.shippingCostInMicros = shippingCostInMicros;
			return this;
		}
		
		public Transaction build()
		{
			return new Transaction(this);
		}
	}
	
	public static class Item 
	{
		final String sku;
		final String name;
		final long priceInMicros;
		final long quantity;
		final String category;
		
		private Item(Builder builder)
		{
			sku = builder.sku;
			name = builder.name;
			priceInMicros = builder.priceInMicros;
			quantity = builder.quantity;
			category = builder.category;
		}
		
		public static class Builder 
		{
			private final String sku;
			private final String name;
			private final long priceInMicros;
			private final long quantity;
			private String category;
			
			public Builder(String sku, String name, long priceInMicros, long quantity)
			{
				this.sku = sku;
				this.name = name;
				this.priceInMicros = priceInMicros;
				this.quantity = quantity;
			}
			
			public Builder setProductCategory(String category)
			{
				this.category = category;
				return this;
			}
			
			public Item build()
			{
				return new Item(this);
			}
		}
	}
}
