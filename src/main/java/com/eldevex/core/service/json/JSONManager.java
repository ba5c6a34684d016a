/*
 * Builds the status inquiry request as an escaped JSON string, replacing the common JSON manager's
 * version of this method. It picks the API version from a string resource, then adds the device id
 * and the caller's request id before escaping the object.
 */
package com.eldevex.core.service.json;

import android.content.Context;

import com.eldevex.common.sdk.org.metova.mobile.rt.system.MobileDevice;
import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.R;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONManager extends com.eldevex.common.service.json.JSONManager {
    public JSONManager() {
    }

    @Override
    public String getStatusInquiryTransactionXmlString(String requestId, Context myContext) {
        JSONObject myStatusInquiryTransaction = new JSONObject();

        try {
            // Only the exact resource text "true" selects the psi-prefixed version; any other
            // value gives the plain version.
            if (Text.equals(myContext.getString(R.string.international), "true")) {
                myStatusInquiryTransaction.put("apiVersion", "psi2.1.3");
            } else {
                myStatusInquiryTransaction.put("apiVersion", "2.1.3");
            }
            myStatusInquiryTransaction.put("devicePin", MobileDevice.instance().getDeviceId(EldeVexApplication.getContext()));
            myStatusInquiryTransaction.put("requestId", requestId);
        } catch (JSONException e) {
            // The object is still escaped and returned after logging, so it may lack the keys that
            // were not yet added.
            LogUtil.e("JSONManager#getStatusInquiryTransactionXmlString", "Error creating status inquiry json", myContext);
            e.printStackTrace();
        }
        return JSONObjectEscaper.jsonObjectToString(myStatusInquiryTransaction);
    }
}
