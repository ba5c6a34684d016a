/*
 * Lists installed application package names and uses that list to tell whether the package
 * com.eldevex.android is present alongside this app. listAllPackages copies each name from the
 * PackageManager into a Vector, and isOriginalAppInstalled searches it with contains and compares
 * this app's package name.
 */
package com.eldevex.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;

import java.util.List;
import java.util.Vector;

public class PackagesUtil
{
	public static Vector< String > listAllPackages( final Context context )
	{
		PackageManager packageManager               = context.getPackageManager();
		List< ApplicationInfo > allInfoPackages     = packageManager.getInstalledApplications( PackageManager.GET_META_DATA );
		Vector< String > allPackageNameVector       = new Vector< String >();
		for( ApplicationInfo packageInfo : allInfoPackages )
		{
			allPackageNameVector.add( packageInfo.packageName );
		}
		
		return allPackageNameVector;
	}

	/**
	 * Rebuilds and scans the full installed list on every call.
	 */
	public static boolean isOriginalAppInstalled( final Context context )
	{
		String originalPackageSting             = "com.eldevex.android";
		boolean originalAppInstalled            = listAllPackages( context ).contains( originalPackageSting );
		String packageName  	                = context.getPackageName();
		boolean thisAppIsOriginal               = Text.equals( packageName, originalPackageSting );
       
		// True only when the package "com.eldevex.android" is installed and this app is a
		// different package.
		return originalAppInstalled && !thisAppIsOriginal;
	}
}
