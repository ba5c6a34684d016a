package com.eldevex.common.sdk.org.metova.android.provisioning.service.persistent;

import com.eldevex.common.sdk.org.metova.mobile.provisioning.model.license.License;

/**
 * Keeps the one stored licence.
 */
public class LicenseStore
{
	private static LicenseStore myself;
	
	private LicenseStore()
	{
	}
	
	public static synchronized LicenseStore instance()
	{
		if (myself == null)
		{
			myself = new LicenseStore();
		}
		return myself;
	}
	
	public License load()
	{
		throw new UnsupportedOperationException("issue 7: LicenseStore.load");
	}
	
	public void emptyTable()
	{
		throw new UnsupportedOperationException("issue 7: LicenseStore.emptyTable");
	}
	
	public void persist(License license)
	{
		throw new UnsupportedOperationException("issue 7: LicenseStore.persist");
	}
}
