package com.eldevex.core.googleplay.v2;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Delivers the billing service's answers to the registered observers.
 */
public class IABV2ResponseHandler
{
	private static final Set<PurchaseObserver> observers = new LinkedHashSet<PurchaseObserver>();
	
	public static synchronized void register(PurchaseObserver observer)
	{
		observers.add(observer);
	}
	
	public static synchronized void unregister(PurchaseObserver observer)
	{
		observers.remove(observer);
	}
}
