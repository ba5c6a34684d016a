/*
 * Reacts to phone state broadcasts by asking the application's blocking manager whether the
 * current caller should be blocked, then silencing, ending, answering or reporting the call. The
 * RINGING pass saves the number in preferences, and the OFFHOOK and IDLE passes check that saved
 * number again, because separate broadcasts share state only through PreferenceService flags: last
 * incoming call, call in progress, hang-up and call silenced. blockCall either ends the call
 * through endCall, which reaches the telephony service by reflection via getITelephony, or answers
 * it with simulated headset or media button broadcasts. Answering sets the hang-up flag so the
 * OFFHOOK broadcast that follows ends the call. silenceRinger saves the audio settings to
 * preferences before changing them, and unsilenceRinger restores them from there.
 */
package com.eldevex.core.blocking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.eldevex.common.sdk.org.metova.mobile.rt.system.MobileDevice;
import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;
import com.eldevex.common.util.LogUtil;
import com.eldevex.core.JavaScriptInterface;
import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.service.database.PrivacyDatabaseHelper;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.util.BlockingManager;
import com.eldevex.core.util.CallerIdUtil;
import com.eldevex.core.util.LOLGenUtil;
import com.eldevex.core.util.LogReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BroadcastReceiver for dealing with phone state changes.
 */
public class CallBlockingReceiver extends BroadcastReceiver {

    // *************************************************************
    // Constants
    // *************************************************************

    private static final String TAG = "CallBlockingReceiver";

    // Esteem device
    private static final String ESTEEM_DEVICE = "LG-MS910";

    // *************************************************************
    // Fields
    // *************************************************************

    private Hashtable<Integer, String> lolgen;

    /**
     * Digits-only copy of the caller's number for the current broadcast, or an empty string when
     * none was given; always set through setIncomingNumber.
     */
    private String incomingNumber;

    /**
     * True when the blocking manager's action for the ringing call equals the voicemail code; also
     * read by endCall to decide on a retry.
     */
    private boolean goToVoicemail;

    /**
     * True when the device name matches ESTEEM_DEVICE; selects the ringer-mode and stream-volume
     * path instead of stream muting when the ringer is silenced and restored.
     */
    private boolean esteem;



    // *************************************************************
    // Life Cycle
    // *************************************************************

    /**
     * Called when the phone state changes.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Setup lolgen
        this.lolgen = LOLGenUtil.cacheLolgen(context.getResources());
        // Read before any state handling, so it reflects a hang-up requested by an earlier
        // broadcast, when blockCall answered a ringing call in order to end it on the next pass.
        boolean wasHangUp = PreferenceService.getPhoneStateHangUp(context);


        if (Text.equals(MobileDevice.instance().getDeviceName(), ESTEEM_DEVICE)) {
            setEsteem(true);
        } else {
            setEsteem(false);
        }

        // Get the intent action
        String action = intent.getAction();

        // If the intent is a phone state change, begin call logic
        if (action.equals("android.intent.action.PHONE_STATE")) {

            // Any Throwable from the state handling is caught below so that a stale hang-up flag
            // or a muted ringer is not left behind.
            try {
                boolean shouldBlock = false;
                // Reset for each broadcast; only the RINGING branch can set it again, so the
                // OFFHOOK and IDLE passes run with false.
                goToVoicemail = false;
                final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                final String extraNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                // Save the number
                setIncomingNumber(extraNumber, context);

                // Log state
                LogUtil.d(TAG, "CallBlockingReceiver**Call State=" + state, context);

                // Get the block list
                HashMap<String, String> callResolve = null;

                // Only this branch decides on blocking from the current number; the other states
                // look up the number saved here.
                if (Text.equals(state, TelephonyManager.EXTRA_STATE_RINGING)) {

                    // Marks the latest call as incoming; the non-PHONE_STATE branch at the end
                    // sets the same preference to true.
                    PreferenceService.setLastCallOutgoing(false, context);

                    // try to get the incoming phone number from call log
                    if (Text.isNull(getIncomingNumber()) && !PreferenceService.getHasSeenIncomingPhoneNumber(context)) {
                        // The call log is read only when the broadcast gave no number and no
                        // earlier broadcast has carried one; once a number has been seen, the else
                        // branch keeps the flag set and the log is not consulted again.
                        LogUtil.d(TAG, "Attepting to find number in logs", context);
                        setIncomingNumber(LogReader.getIncomingNumberFromLog(context), context);
                    } else {
                        PreferenceService.setHasSeenIncomingPhoneNumber(true, context);
                    }

                    // Save the number
                    PreferenceService.setLastIncomingCall(getIncomingNumber(), context);

                    // Get the block list status
                    callResolve = ((EldeVexApplication) context.getApplicationContext()).getBlockingManager().shouldBlock(getIncomingNumber(), true, context);

                    // Both entries of the result map are text and may be absent, so each is
                    // checked with Text.isNull before use.
                    String shouldBlockResolve = callResolve.get("shouldBlock");
                    String actionResolve = callResolve.get("action");
                    if (!Text.isNull(shouldBlockResolve)) {
                        // Compares with the text "true" ignoring case, so "TRUE" blocks while any
                        // other non-empty value does not.
                        shouldBlock = Text.equalsIgnoreCase("" + true, shouldBlockResolve);
                        if(shouldBlock) {
                            Log.i("CallBlockingReceiver#onReceive","Blocking");
                            // The ringer is muted at once so the phone stays quiet while the block
                            // is carried out; the saved settings are restored later by
                            // unsilenceRinger.
                            silenceRinger(context);
                        }
                        else {
                            Log.i("CallBlockingReceiver#onReceive","Not blocking.");
                            PrivacyDatabaseHelper pdb = PrivacyDatabaseHelper.getInstance();
                            // Reads the caller ID setting from the app settings table; only the
                            // value "on", in any case, shows caller ID, and any other stored value
                            // suppresses it.
                            String sql = "SELECT settingValue FROM appSettings WHERE settingName='CCEnabled'";
                            JSONObject results = pdb.execSQLWithResult(sql, context);
                            try {
                                JSONArray resultsArray = results.getJSONArray("results");
                                JSONObject theRow = resultsArray.getJSONObject(0);
                                String CCEnabled = theRow.getString("settingValue");
                                Log.i("CallBlockingReceiver#onReceive","Using CCEnabled: "+CCEnabled);
                                if(CCEnabled.equalsIgnoreCase("on")) {
                                    Log.i("CallBlockingReceiver#onReceive","Showing");
                                    CallerIdUtil.showCID(getIncomingNumber(), context);
                                }
                            }
                            catch(Exception e) {
                                // A missing row, an empty result or any JSON error falls back to
                                // showing caller ID, so the setting defaults to on.
                                Log.e("CallBlockingReceiver#onReceive", "No value for CCEnabled found. Using default");
                                CallerIdUtil.showCID(getIncomingNumber(), context);
                            }
                        }
                    }

                    if (!Text.isNull(actionResolve)) {
                        // Voicemail is chosen only when the action text equals the voicemail code;
                        // any other action leaves goToVoicemail false, so blockCall answers the
                        // ringing call and hangs up on the OFFHOOK pass instead.
                        goToVoicemail = Text.equalsIgnoreCase("" + BlockingManager.ACTIONCODE_VOICEMAIL, actionResolve);
                    }


                } else if (Text.equals(state, TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                    // Uses the number saved on RINGING because this broadcast is not read for a
                    // number; a call that is not blocked is passed to
                    // CallerIdUtil.notifyCallOffhook.
                    callResolve = ((EldeVexApplication) context.getApplicationContext()).getBlockingManager().shouldBlock(PreferenceService.getLastIncomingCall(context), true, context);

                    String shouldBlockOffHook = callResolve.get("shouldBlock");
                    if (!Text.isNull(shouldBlockOffHook)) {
                        if (Text.equalsIgnoreCase("" + false, shouldBlockOffHook)) {
                            CallerIdUtil.notifyCallOffhook(PreferenceService.getLastIncomingCall(context), context);
                        }
                    }

                    // Set after the check, so the test below sees a call in progress; without a
                    // pending hang-up, the OFFHOOK pass then skips the blocking step.
                    PreferenceService.setPhoneStateCallInProgress(true, context);

                } else if (Text.equals(state, TelephonyManager.EXTRA_STATE_IDLE)) {
                    // Same lookup as OFFHOOK, with the saved number; an unblocked call is passed
                    // to CallerIdUtil.notifyCallEnded.
                    callResolve = ((EldeVexApplication) context.getApplicationContext()).getBlockingManager().shouldBlock(PreferenceService.getLastIncomingCall(context), true, context);

                    String shouldBlockIdle = callResolve.get("shouldBlock");
                    if (!Text.isNull(shouldBlockIdle)) {
                        if (Text.equalsIgnoreCase("" + false, shouldBlockIdle)) {
                            CallerIdUtil.notifyCallEnded(PreferenceService.getLastIncomingCall(context), context);
                        }
                    }
                    // Cleared so the next RINGING broadcast passes the in-progress test below.
                    PreferenceService.setPhoneStateCallInProgress(false, context);
                } else {
                    LogUtil.d("CallBlockingService", "Ignoring this phone state: " + state, context);
                    // Any other state value, including a missing one, returns before the blocking
                    // step.
                    return;
                }

                boolean callInProgress = PreferenceService.getPhoneStateCallInProgress(context);

                // Blocking runs only when no call is in progress or a hang-up is pending. Example:
                // RINGING with shouldBlock true finds callInProgress false and blocks; after
                // blockCall answers, the OFFHOOK pass has callInProgress true but wasHangUp true,
                // so it runs again and ends the call.
                if (!callInProgress || wasHangUp) {
                    // Block a ringing call that should be blocked, or finish a pending hang-up
                    if ((shouldBlock && Text.equals(state, TelephonyManager.EXTRA_STATE_RINGING)) || wasHangUp) {
                        // May be null; each use below checks it first.
                        JavaScriptInterface jsInterface = ((EldeVexApplication) context.getApplicationContext()).getJavaScriptInterface();

                        // Devices that CallerIdUtil marks as excluded take the else branch, which
                        // passes voicemail as true so blockCall ends the call instead of answering
                        // it.
                        if (isAbleToBlock(context)) {

                            LogUtil.i(TAG, "CallBlockingReceiver**Blocking call from " + getIncomingNumber(), context);

                            // A ringing call is sent to voicemail or answered, depending on
                            // goToVoicemail. On the hang-up pass it is OFFHOOK with answered true,
                            // which ends the call, or IDLE, which only drops the pending hang-up.
                            blockCall(state, wasHangUp, goToVoicemail, context);

                            // The block is reported only on the first pass; on the hang-up pass,
                            // the ringer muted on RINGING is restored instead.
                            if (!wasHangUp) {
                                if (jsInterface != null) {
                                    jsInterface.callBackNewOccurenceBlocked("call", getIncomingNumber(), callResolve.get("reason"), callResolve.get("action"));
                                }
                            } else {
                                if (PreferenceService.isCallSilenced(context)) {
                                    unsilenceRinger(context);
                                }
                            }
                        } else {
                            // we are answering/hanging up but can't block so don't let phone ring
                            blockCall(state, wasHangUp, true, context);
                            if (jsInterface != null) {
                                jsInterface.callBackNewOccurenceBlocked("call", getIncomingNumber(), callResolve.get("reason"), callResolve.get("action"));
                            }
                        }
                    } else if ((!shouldBlock && Text.equals(state, TelephonyManager.EXTRA_STATE_RINGING))) {
                        LogUtil.d("CallBlockingReceiver", "CallBlockingReceiver**Call should not be blocked.", context);
                    }
                }
            } catch (final Throwable t) {
                // A pending hang-up is cleared only when no call is in progress, so a failure
                // during an active call still lets the next broadcast finish the hang-up.
                boolean callInProgress = PreferenceService.getPhoneStateCallInProgress(context);
                if (!callInProgress) {
                    PreferenceService.setPhoneStateHangUp(false, context);
                }
                // Restores the ringer so a failure does not leave the ring stream muted.
                if (PreferenceService.isCallSilenced(context)) {
                    unsilenceRinger(context);
                }

                LogUtil.e(TAG, "CallBlockingReceiver**Error processing number", context);
                t.printStackTrace();
            }
        } else {
            // Any action other than PHONE_STATE is recorded as an outgoing call.
            Log.e(TAG, "CallBlockingReceiver **unexpected intent.action=" + intent.getAction());
            PreferenceService.setLastCallOutgoing(true, context);
        }
    }

    // *************************************************************
    // Private Helpers
    // *************************************************************

    /**
     * Helper method to block a phone call, either by hanging up or sending it to voicemail
     *
     * @param state
     * @param answered
     * @param voicemail
     * @param context
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws InterruptedException
     */
    @SuppressWarnings("unchecked")
    private void blockCall(String state, boolean answered, boolean voicemail, Context context) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InterruptedException {
        int apiVersion = android.os.Build.VERSION.SDK_INT;

        // There are three outcomes. The call is ended when it is OFFHOOK on the hang-up pass or
        // RINGING with voicemail set; an answered call already IDLE only clears the hang-up flag;
        // otherwise a ringing call is answered. Example: RINGING with answered false and voicemail
        // false falls through to the answering branch.
        if ((answered && Text.equals(state, TelephonyManager.EXTRA_STATE_OFFHOOK)) || (Text.equals(state, TelephonyManager.EXTRA_STATE_RINGING) && voicemail)) {
            endCall(context);
            // With voicemail set, the ringer muted on RINGING is restored once endCall returns.
            if (voicemail) {
                unsilenceRinger(context);
            }
        } else if (answered && Text.equals(state, TelephonyManager.EXTRA_STATE_IDLE)) {
            // The call ended before the hang-up pass, so there is nothing left to answer or end.
            PreferenceService.setPhoneStateHangUp(false, context);
        } else {
            // Pre-Gingerbread
            if (apiVersion < Build.VERSION_CODES.GINGERBREAD) {
                LogUtil.d("CallBlockingReceiver", "CallBlockingReceiver**Answering call original", context);
                // In each answering branch, the hang-up flag is saved before answering, so it is
                // already set when the OFFHOOK broadcast for the answered call arrives.
                PreferenceService.setPhoneStateHangUp(true, context);

                // Answers through answerRingingCall, looked up by reflection on the telephony
                // interface object.
                Object telephony = getITelephony();

                Class telephonyClass = telephony.getClass();
                Method answerRingingCall = telephonyClass.getMethod("answerRingingCall");
                answerRingingCall.invoke(telephony);
            }
            // Gingerbread - Ice Cream Sandwich
            else if (apiVersion <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isExceptionalDevice()) {
                PreferenceService.setPhoneStateHangUp(true, context);
                // API levels up to ICE_CREAM_SANDWICH_MR1 answer with the headset plug and
                // key-down sequence, except for the models listed in isExceptionalDevice.
                bluetoothBlockCall(true, context);
            } else {
                // Newer or exceptional devices: answer with media button events
                LogUtil.d("CallBlockingReceiver", "CallBlockingReceiver**Answering call new style  ", context);
                PreferenceService.setPhoneStateHangUp(true, context);
                // Used from Jelly Bean up and for the models in isExceptionalDevice on any API
                // level from Gingerbread.
                mediaButtonPresses(context);
            }
        }
    }

    /**
     * This method calls ITelephony to end the call.
     */
    @SuppressWarnings("unchecked")
    public boolean endCall(Context context) {
        // True when the reflective endCall and the follow-up checks throw nothing, false on any
        // exception; it does not report whether the call really ended.
        boolean ableToEndCall;

        try {

            LogUtil.d(TAG, "CallBlockingReceiver**Ending call", context);
            ableToEndCall = true;

            final Object telephony = getITelephony();

            final Class telephonyClass = telephony.getClass();
            final Method endCallMethod = telephonyClass.getMethod("endCall");
            endCallMethod.invoke(telephony);

            // Wait very short amount of time for call to end (and make sure it did)
            Thread.sleep(750);
            TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The call state is read again after the pause, once for each check.
            boolean callOffHook = phoneMgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
            boolean callStillRinging = phoneMgr.getCallState() == TelephonyManager.CALL_STATE_RINGING;
            LogUtil.d("CallBlockingReceiver#endCall", "Call status after attempted to end call/ send to voicemail ----> call off hook: " + Boolean.toString(callOffHook) + "   call still ringing: " + Boolean.toString(callStillRinging), context);

            int apiVersion = android.os.Build.VERSION.SDK_INT;
            // Below Jelly Bean, a call still off hook gets a full headset press and release, and a
            // call still ringing that should go to voicemail gets only a key-down. On Jelly Bean
            // and later, no retry is made.
            if (callOffHook && apiVersion < Build.VERSION_CODES.JELLY_BEAN) {
                bluetoothBlockCall(true, context);
            } else if (callStillRinging && goToVoicemail && apiVersion < Build.VERSION_CODES.JELLY_BEAN) {
                bluetoothBlockCall(false, context);
            }

            // Cleared only on success, so the next broadcast is not taken for a hang-up pass;
            // after an exception the flag keeps its previous value.
            PreferenceService.setPhoneStateHangUp(false, context);

        } catch (final Exception e) {
            ableToEndCall = false;

            LogUtil.e(TAG, "CallBlockingReceiver ** Error ending call", context);
            e.printStackTrace();
        }

        return ableToEndCall;
    }

    /**
     * Helper method for performing a call block through simulated headset events
     *
     * @param endCall
     */
    private void bluetoothBlockCall(boolean endCall, Context context) {

        // Action names, extra keys and key codes come from the lolgen table by index; the numeric
        // entries go through Integer.parseInt, which throws NumberFormatException on non-numeric
        // text.
        String fireActionHeadsetPlug = lolgen.get(0);
        String keyEventActionDown = lolgen.get(5);
        String keycodeHeadset = lolgen.get(6);
        String keyEventActionUp = lolgen.get(7);
        String actionMediaButton = lolgen.get(1);
        String extraKeyEvent = lolgen.get(2);
        String headsetPlugState = lolgen.get(3);
        String headSetPlugOn = lolgen.get(4);
        String headSetPlugOff = lolgen.get(8);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // If Bluetooth SCO is already on, leave the headset state alone
        boolean audioWasOn = audioManager.isBluetoothScoOn();

        // The plug broadcast is sent only when Bluetooth SCO is off, and the unplug broadcast at
        // the end undoes it under the same condition.
        if (!audioWasOn) {
            Intent intent = new Intent(fireActionHeadsetPlug);
            intent.putExtra(headsetPlugState, Integer.parseInt(headSetPlugOn));
            intent.putExtra("name", "");
            context.sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
        }

        Intent keyEventDown = new Intent(actionMediaButton);
        keyEventDown.putExtra(extraKeyEvent, new KeyEvent(Integer.parseInt(keyEventActionDown), Integer.parseInt(keycodeHeadset)));
        // Ordered broadcasts with a receiver permission reach only receivers that hold
        // CALL_PRIVILEGED.
        context.sendOrderedBroadcast(keyEventDown, "android.permission.CALL_PRIVILEGED");

        // Send the "release" after the "press"
        if (endCall) {
            Intent keyEventUp = new Intent(actionMediaButton);
            keyEventUp.putExtra(extraKeyEvent, new KeyEvent(Integer.parseInt(keyEventActionUp), Integer.parseInt(keycodeHeadset)));
            context.sendOrderedBroadcast(keyEventUp, "android.permission.CALL_PRIVILEGED");
        }

        // Restore the headset state if we changed it
        if (!audioWasOn) {
            Intent intent = new Intent(fireActionHeadsetPlug);
            intent.putExtra(headsetPlugState, Integer.parseInt(headSetPlugOff));
            intent.putExtra("name", "");
            context.sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
            // SCO is switched off only when it was off before this method ran.
            audioManager.setBluetoothScoOn(false);
        }
    }

    /**
     * Helper method for performing two media button presses to answer a call
     */
    private void mediaButtonPresses(Context context) {

        // Sends one key-down and key-up pair built from the same lolgen entries as
        // bluetoothBlockCall, with no headset plug broadcast around them.
        String keyEventActionDown = lolgen.get(5);
        String keycodeHeadset = lolgen.get(6);
        String keyEventActionUp = lolgen.get(7);
        String actionMediaButton = lolgen.get(1);
        String extraKeyEvent = lolgen.get(2);

        // Send Down Key Event
        Intent keyEventDown = new Intent(actionMediaButton);
        keyEventDown.putExtra(extraKeyEvent, new KeyEvent(Integer.parseInt(keyEventActionDown), Integer.parseInt(keycodeHeadset)));
        context.sendOrderedBroadcast(keyEventDown, "android.permission.CALL_PRIVILEGED");

        // Send Up Key Event
        Intent keyEventUp = new Intent(actionMediaButton);
        keyEventUp.putExtra(extraKeyEvent, new KeyEvent(Integer.parseInt(keyEventActionUp), Integer.parseInt(keycodeHeadset)));
        context.sendOrderedBroadcast(keyEventUp, "android.permission.CALL_PRIVILEGED");
    }

    /**
     * Helper method to get the ITelephony
     *
     * @return
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private Object getITelephony() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Gets the telephony binder from ServiceManager.getService and wraps it with
        // ITelephony.Stub.asInterface, both by reflection; a missing class or method surfaces as
        // one of the declared checked exceptions.
        Class serviceManager = Class.forName("android.os.ServiceManager");
        Method getService = serviceManager.getMethod("getService", new Class[]{String.class});
        IBinder retbinder = (IBinder) getService.invoke(null, new Object[]{Context.TELEPHONY_SERVICE});

        Class telephonyStub = Class.forName("com.android.internal.telephony.ITelephony$Stub");
        Method asInterface = telephonyStub.getMethod("asInterface", new Class[]{IBinder.class});
        return asInterface.invoke(null, new Object[]{retbinder});
    }

    /**
     * Helper method to determine if this device is an "exceptional" device.
     *
     * @return
     */
    private boolean isExceptionalDevice() {
        // Exact case-insensitive matches on the first three models, plus any model whose name
        // starts with LG-P970; these models use the media button path in blockCall.
        String model = Build.MODEL;
        return Text.equalsIgnoreCase(model, "XT897") ||
                Text.equalsIgnoreCase(model, "LG-E970") ||
                Text.equalsIgnoreCase(model, "LG-LS970") ||
                Text.startsWithIgnoreCase(model, "LG-P970");
    }

    // *************************************************************
    // Accessors
    // *************************************************************

    public void setIncomingNumber(String incomingNumber, Context context) {
        // Null or empty input, as judged by Text.isNull, becomes an empty string; otherwise the
        // number is trimmed and passed through Text.stripNonNumericCharacters.
        if (Text.isNull(incomingNumber)) {
            this.incomingNumber = "";
        } else {
            this.incomingNumber = Text.stripNonNumericCharacters(Text.trim(incomingNumber));
        }
    }

    public String getIncomingNumber() {
        return incomingNumber;
    }

    private void setEsteem(boolean esteem) {
        this.esteem = esteem;
    }

    private boolean isEsteem() {
        return esteem;
    }
    
    private boolean isAbleToBlock(Context context) {
        // False for devices that CallerIdUtil reports as excluded.
        return !CallerIdUtil.isExcludedDevice(context);
    }

    // *************************************************************
    // Ringer Mode Implementation
    // *************************************************************

    private boolean isRingerSilenceCompatible() {
        // Ringer silencing is skipped on platform 2.2.1
        if (Text.equals(MobileDevice.instance().getPlatformNumber(), "2.2.1")) {
            return false;
        }
        return true;
    }

    /**
     * Saves the ringer vibrate setting and, on the Esteem device, the ringer mode and ring volume;
     * these are the values unsilenceRinger writes back. Only silenceRinger calls this, so each
     * silencing overwrites the previous backup.
     */
    private void cacheVolumeSettings(Context context) {
        if (isRingerSilenceCompatible()) {
            LogUtil.d("CallBlockingService#cacheVolumeSettings()", "Saving existing volume settings", context);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            PreferenceService.setVibrateSetting(audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER), context);
            if (isEsteem()) {
                PreferenceService.setRingerMode(audioManager.getRingerMode(), context);
                PreferenceService.setRingerVolume(audioManager.getStreamVolume(AudioManager.STREAM_RING), context);
            }
        }
    }

    private void silenceRinger(Context context) {
        if (isRingerSilenceCompatible()) {
            cacheVolumeSettings(context);
            // This flag tells the hang-up pass and the error handler in onReceive that the ringer
            // needs restoring.
            PreferenceService.setCallSilenced(true, context);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
            if (isEsteem()) {
                LogUtil.d("CallBlockingService#silenceRinger()", "Silencing Ringer, Esteem", context);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                // On the Esteem device the ringer goes silent with a ring volume of 0; other
                // devices mute the ring stream.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_ALLOW_RINGER_MODES);
            } else {
                LogUtil.d("CallBlockingService#silenceRinger()", "Silencing Ringer", context);
                audioManager.setStreamMute(AudioManager.STREAM_RING, true);
            }
        }
    }

    private void unsilenceRinger(Context context) {
        // Does nothing on platform 2.2.1, where the silenced flag also stays as it was.
        if (isRingerSilenceCompatible()) {
            // first set the vib backup settings as their value can change from
            // user set vol buttons during a mute
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, PreferenceService.getVibrateSetting(context));

            // reset ringer
            if (isEsteem()) {
                LogUtil.d("CallBlockingService#unsilenceRinger()", "Unsilencing Ringer, Esteem", context);
                // Writes back the mode and volume saved by cacheVolumeSettings; these are stored
                // only for the Esteem device.
                audioManager.setRingerMode(PreferenceService.getRingerMode(context));
                audioManager.setStreamVolume(AudioManager.STREAM_RING, PreferenceService.getRingerVolume(context), AudioManager.FLAG_ALLOW_RINGER_MODES);
            } else {
                LogUtil.d("CallBlockingService#unsilenceRinger()", "Unsilencing Ringer", context);
                audioManager.setStreamMute(AudioManager.STREAM_RING, false);
            }

            // reset is silenced flag
            PreferenceService.setCallSilenced(false, context);
        }
    }
}
