/*
 * Runs a license check, stores the resulting license, and on failure sends the last stored license
 * plus error details to the app's JavaScript interface. instance() hands out one shared object. A
 * checking flag on that object stops a second check from starting while one is running, and
 * performLicenseCheck sets and clears the flag itself. loadStoredLicense wraps a stored license
 * under an orderInfo key, and the failure path reuses it.
 */
package com.eldevex.core.service.license;

import android.content.Context;
import android.util.Log;

import com.eldevex.common.sdk.org.metova.android.provisioning.service.license.AndroidLicenseService;
import com.eldevex.common.sdk.org.metova.android.provisioning.service.persistent.LicenseStore;
import com.eldevex.common.sdk.org.metova.mobile.license.LicenseParser;
import com.eldevex.common.sdk.org.metova.mobile.provisioning.model.license.License;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.service.json.JSONObjectEscaper;

import org.json.JSONObject;

public class LicenseService extends AndroidLicenseService {

    /**
     * Created on the first call to instance() and reused after that.
     */
    private static LicenseService myself;
    private final long EXPIRATION_WARNING_THRESHOLD = 432000000L; //5 days in milliseconds

    /**
     * True only while performLicenseCheck is between its start and its end, including its error
     * reporting.
     */
    private boolean checking;

    public LicenseService() {

    }

    public static LicenseService instance() //Singleton pattern
    {
        if (myself == null) {
            myself = new LicenseService();
        }
        return myself;
    }

    /**
     * Parse errors are logged, and the object is returned without orderInfo, so this method
     * returns an object even on failure.
     */
    public JSONObject loadStoredLicense(License storedLicense, Context myContext) {
        JSONObject psLicenseCallback = new JSONObject();
        try {
            psLicenseCallback.put("orderInfo", LicenseParser.storedLicenseToJSON(storedLicense));
        } catch (Exception e) {
            LogUtil.e("LicenseService#loadStoredLicense", "Error creating callback JSON for stored license", myContext);
            e.printStackTrace();
        }
        return psLicenseCallback;
    }

    /**
     * Returns the object passed to updateLicense on success. Returns null when a check is already
     * running or when the check fails.
     */
    public JSONObject performLicenseCheck(String licenseService, int timeOut, String xmlBeginTag, String xmlEndTag, Context myContext) {

        JSONObject psLicenseCallback = new JSONObject();

        if (isChecking()) {
            psLicenseCallback = null;
        } else {
            try {
                setChecking(true);

                License updatedLicense = updateLicense(psLicenseCallback, licenseService, xmlBeginTag, xmlEndTag, timeOut, myContext);

                // Persist new License Information
                LicenseStore myStore = LicenseStore.instance();
                // This runs only after updateLicense returns, so a failed update leaves the
                // previously stored license in place for the error path to load.
                myStore.emptyTable(); //there should only be one License in the database
                myStore.persist(updatedLicense);

                setChecking(false);

            } catch (Exception error) {
                // The flag is cleared before error reporting, so a failure while reporting cannot
                // leave later checks blocked.
                setChecking(false);
                LogUtil.e("LicenseService#performLicenseCheck", "There was an error checking the license", myContext);
                error.printStackTrace();
                //do not overwrite stored license data, just notify with the exception

                try {
                    LicenseService licenseService2 = LicenseService.instance();
                    LicenseStore storedLicense = LicenseStore.instance();
                    JSONObject psLicenseCallback2 = licenseService2.loadStoredLicense(storedLicense.load(), myContext);

                    if (psLicenseCallback2 == null) {
                        psLicenseCallback.put("httpStatusCode", -1);
                        psLicenseCallback.put("exceptionText", error.getMessage());
                        ((EldeVexApplication) myContext.getApplicationContext()).getJavaScriptInterface().getLicenseDataCB(JSONObjectEscaper.jsonObjectToString(psLicenseCallback));
                    } else {
                        // The error fields are added to the stored license data, so the JavaScript
                        // callback receives both the last known license and the failure.
                        psLicenseCallback2.put("httpStatusCode", -1);
                        psLicenseCallback2.put("exceptionText", error.getMessage());
                        ((EldeVexApplication) myContext.getApplicationContext()).getJavaScriptInterface().getLicenseDataCB(JSONObjectEscaper.jsonObjectToString(psLicenseCallback2));
                    }
                } catch (Throwable t) { //catch any and all errors
                    Log.e("LicenseService#performLicenseCheck", "There was an error reporting a license error");
                    t.printStackTrace();
                    //any exceptions here are for error reporting, it is ok to leave false and return null
                }

                // Failure always ends in null, even when the error was already delivered through
                // the callback.
                psLicenseCallback = null;

            }
        }
        return psLicenseCallback;
    }

    public void setChecking(boolean check) {
        checking = check;
    }

    public boolean isChecking() {
        return checking;
    }
}
