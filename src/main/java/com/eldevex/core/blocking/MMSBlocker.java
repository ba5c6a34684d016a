/*
 * Inspects incoming WAP push data for MMS notifications and asks the application's blocking
 * manager whether the sender should be blocked. A blocked message has its ordered broadcast
 * aborted so later receivers do not get it, and the event is reported to the JavaScript interface.
 * Only notification messages that carry a sender are checked.
 */
package com.eldevex.core.blocking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldevex.common.sdk.org.metova.android.util.pdus.EncodedStringValue;
import com.eldevex.common.sdk.org.metova.android.util.pdus.PduHeaders;
import com.eldevex.common.sdk.org.metova.android.util.pdus.PduParser;
import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.util.BlockingManager;

import java.util.HashMap;

/**
 * BroadcastReceiver for MMS messages.
 */
public class MMSBlocker extends BroadcastReceiver {

    // *************************************************************
    // Constants
    // *************************************************************

    private static final String LOG_TAG ="MMSReceiver";
    
    private static final String MMS_ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";



    // *************************************************************
    // Life Cycle
    // *************************************************************

    /**
     * Called when this receiver gets an incoming WAP Push notification.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Extract the MMS notification message
        final PduParser pduParser = new PduParser();
        // The raw push bytes come from the "data" extra; parseHeaders returns null when it cannot
        // parse them.
        byte[] pdu = intent.getByteArrayExtra("data");
        final PduHeaders headers = pduParser.parseHeaders(pdu);

        // Make sure we received headers
        if (headers == null) {
            LogUtil.e("MMSBlocker", "Couldn't parse headers for WAP PUSH.", context);
        }

        // Check the message type header (130 = notification indication)
        else if (headers.getMessageType() == 130) {
            // Check the from field
            final EncodedStringValue from = headers.getFrom();

            // Make sure it is present
            if (from != null) {
                final String fromString = from.getString();
                // The sender is trimmed and reduced with stripNonNumericCharacters before the
                // lookup, the same as for calls and SMS.
                final String incomingNumber = Text.stripNonNumericCharacters(Text.trim(fromString));

                // Passes false where the call receiver passes true.
                HashMap<String, String> callResolve = ((EldeVexApplication)context.getApplicationContext()).getBlockingManager().shouldBlock(incomingNumber, false, context);

                // Only the exact text "true" blocks here, unlike the case-insensitive check in the
                // call receiver.
                boolean shouldBlock = Text.equals("true", callResolve.get("shouldBlock"));

                // If this is a text that should die...
                if (shouldBlock) {
                    // Terminate this event
                    abortBroadcast();

                    LogUtil.i("MMSBlocker", "Blocked MMS from " + incomingNumber, context);
                    JavaScriptInterface jsInterface = ((EldeVexApplication)context.getApplicationContext()).getJavaScriptInterface();
                    // Reported as an sms occurrence with the block action code, whatever action
                    // the blocking manager returned.
                    jsInterface.callBackNewOccurenceBlocked("sms", incomingNumber, callResolve.get("reason"), "" + BlockingManager.ACTIONCODE_BLOCK);
                }
            }
        }
    }
}
