package com.ralnevan.sdk.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesTest extends CompatibilityTest {

    private static Result checkPlayServices(Context context) {
        Result result = null;

        // check for play services

        try {
            int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

            // 0 means play services are available
            if (errorCode != ConnectionResult.SUCCESS) {
                // Only SUCCESS passes; either way the code's error string is the result's second
                // argument.
                result = new Result(false, GooglePlayServicesUtil.getErrorString(errorCode), null);
            } else {
                result = new Result(true, GooglePlayServicesUtil.getErrorString(errorCode), null);
            }

        } catch (Exception e) {
            // Exceptions become a failed result carrying the exception.
            result = new Result(false, "Google play services error", e);
        }

        return result;
    }

    @Override
    public Result runTest(Context context) {
        return checkPlayServices(context);
    }
}
