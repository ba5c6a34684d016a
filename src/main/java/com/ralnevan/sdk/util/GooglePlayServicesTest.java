package com.ralnevan.sdk.util;

import android.content.Context;

import com.google.android.gms.common.e;

public class GooglePlayServicesTest extends CompatibilityTest {

    private static Result checkPlayServices(Context context) {
        Result result = null;

        // check for play services

        try {
            int errorCode = e.a(context);

            // 0 means play services are available
            if (errorCode != 0) {
                // Only a zero code passes; either way the code is passed to e.a for the result's
                // second argument.
                result = new Result(false, e.a(errorCode), null);
            } else {
                result = new Result(true, e.a(errorCode), null);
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
