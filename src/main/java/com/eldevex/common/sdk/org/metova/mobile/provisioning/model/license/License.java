package com.eldevex.common.sdk.org.metova.mobile.provisioning.model.license;

/**
 * A licence as returned by the licence server and kept by the LicenseStore.
 */
public class License
{
}
