/*
 * Checks each SMS_RECEIVED broadcast. The sender of the first PDU is reduced to digits and passed
 * to the application's blocking manager, and a message that should be blocked has its ordered
 * broadcast aborted and is reported as an sms occurrence with the block action code. A separate
 * helper sends a fixed reply to MBLOX_NUMBER and records it in the sent box when a message body
 * contains AUTO_RESPONSE_TEXT.
 */
package com.eldevex.core.blocking;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.util.BlockingManager;

import java.util.HashMap;

/**
 * BroadcastReceiver for handling SMS messages.
 */
public class SMSBlocker extends BroadcastReceiver {

    // *************************************************************
    // Constants
    // *************************************************************

    private static final String LOG_TAG ="SMSReceiver";
    
    private static final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    
    private static final String MBLOX_NUMBER = "52930";
    
    private static final String AUTO_RESPONSE_TEXT = "Yes";



    // *************************************************************
    // Life Cycle
    // *************************************************************

    /**
     * Called when we get an incoming SMS.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action.equals(SMS_ACTION)) {

            // Starts empty, so a broadcast without extras still reaches the lookup with an empty
            // number.
            String incomingNumber = "";
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Only the first PDU is decoded, so for a message split across several PDUs the
                // sender comes from the first part.
                final SmsMessage message = getSmsMessageFromIntent(intent);
                message.getDisplayMessageBody();
                incomingNumber = message.getDisplayOriginatingAddress();
            }

            incomingNumber = Text.stripNonNumericCharacters(Text.trim(incomingNumber));

            HashMap<String, String> callResolve = ((EldeVexApplication)context.getApplicationContext()).getBlockingManager().shouldBlock(incomingNumber, false, context);

            // Only the exact text "true" blocks.
            boolean shouldBlock = Text.equals("true", callResolve.get("shouldBlock"));

            // If this is a text that should die...
            if (shouldBlock) {
                // Aborting stops delivery to receivers of this ordered broadcast that come after
                // this one.
                abortBroadcast();

                LogUtil.i("SMSBlocker", "Blocked SMS from " + incomingNumber, context);
                JavaScriptInterface jsInterface = ((EldeVexApplication)context.getApplicationContext()).getJavaScriptInterface();
                jsInterface.callBackNewOccurenceBlocked("sms", incomingNumber, callResolve.get("reason"), "" + BlockingManager.ACTIONCODE_BLOCK);
                
            }
        }
    }
    
    /**
     * Sends the mBlox auto-response text if the message body asks for it.
     * 
     * @param incomingNumber
     * @param body
     * @return true if the message was handled else false.
     */
    private boolean handleMbloxMessage(final String incomingNumber, final String body, final Context context) {
        boolean processedText = false;

        // Case-insensitive substring match, so a body such as "yes please" also triggers the
        // reply.
        if (Text.containsIgnoreCase(body, AUTO_RESPONSE_TEXT)) {
            // Send the auto-response text
            final PendingIntent replyIntent = PendingIntent.getActivity(context, 0, null, 0);
            
            SmsManager smsManager = SmsManager.getDefault();
            // Sends AUTO_RESPONSE_TEXT to MBLOX_NUMBER with replyIntent as the sent callback and
            // no delivery callback.
            smsManager.sendTextMessage(MBLOX_NUMBER, null, AUTO_RESPONSE_TEXT, replyIntent, null);

            // Record the reply in the sent messages
            final ContentValues values = new ContentValues();
            values.put("address", MBLOX_NUMBER);
            values.put("body", AUTO_RESPONSE_TEXT);
            // Inserts a row into the sent SMS provider so the reply appears in the message
            // history.
            context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);

            LogUtil.i("SMSBlocker", "mBlox auto-response text sent", context);

            processedText = true;
        }

        return processedText;
    }
    
    /**
     * Helper method for getting a SmsMessage from the intent
     * 
     * @param intent
     * @return
     */
    private SmsMessage getSmsMessageFromIntent(final Intent intent) {
        // Returns null when the intent has no extras or no "pdus" entry; otherwise a message built
        // from the first PDU only.
        SmsMessage message = null;
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus != null) {
                message = SmsMessage.createFromPdu((byte[]) pdus[0]);
            }
        }

        return message;
    }
}
