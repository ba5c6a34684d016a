/*
 * Exercises the app's call, SMS and MMS blocking receivers by sending phone-state and ordered
 * telephony broadcasts to the Robolectric application. It then reads the results where they land:
 * the last URL loaded into the bridge WebView, the recorded telephony calls, ShadowLog entries,
 * the ringer and preferences, and the block notification's layout. Every helper that sends a
 * broadcast idles the main looper afterwards, so receiver work posted there has run before any
 * assertion. Each test loads its rules first with loadRules, since whether a number is blocked
 * depends on them.
 */
package com.eldevex.core.blocking;

import com.eldevex.core.HostTestRunner;
import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static com.eldevex.core.util.BlockingManagerTest.loadRules;
import static com.eldevex.core.util.UtilitiesTest.phoneService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.R;
import com.eldevex.core.service.preference.PreferenceService;
import com.eldevex.core.util.NotificationUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(HostTestRunner.class)
public class BlockingReceiversTest
{
	/**
	 * Prefix of every URL the app loads into the page to run a callback; the expected URLs are
	 * built on it.
	 */
	private static final String CB = "javascript:com.eldevex.nativecb.";
	/**
	 * Robolectric registers manifest receivers by their actions alone (no data type, no priority),
	 * so the push goes without its application/vnd.wap.mms-message type.
	 */
	private static final Intent MMS = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
	
	/**
	 * The Robolectric application cast to the app class, which gives access to the JavaScript
	 * bridge and the database helper.
	 */
	private final EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
	
	private String page()
	{
		// Idling first runs whatever the receivers posted to the main looper, so the URL read is
		// the one after the latest broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the most recent URL is returned, so an unchanged value after a second broadcast
		// means that broadcast loaded no new callback.
		return shadowOf(app.getJavaScriptInterface().getParentWebView()).getLastLoadedUrl();
	}
	
	private static String blocked(String type, String phone, String reason, String action)
	{
		// Values are pasted in unescaped, so this only matches inputs without quotes or
		// backslashes; ("sms","15551234567","blocklist","1") gives the callBackNewOccurenceBlocked
		// call with {"type":"sms","phone":"15551234567","reason":"blocklist","action":"1"}.
		return CB + "callBackNewOccurenceBlocked('{\"type\":\"" + type + "\",\"phone\":\"" + phone + "\",\"reason\":\"" + reason + "\",\"action\":\"" + action + "\"}');";
	}
	
	private void phone(String state, String number)
	{
		// A plain, unordered broadcast; a null number is still put as an extra, as the OFFHOOK and
		// IDLE steps send it.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * Sends the ordered broadcast as the host does; true when a receiver of lower priority still
	 * got it (the blocker did not abort it).
	 */
	private boolean passes(Intent intent) throws Exception
	{
		// A one-element array lets the anonymous receiver record delivery, since a captured local
		// must be effectively final.
		final boolean[] got = {false};
		BroadcastReceiver probe = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent received)
			{
				got[0] = true;
			}
		};
		IntentFilter filter = new IntentFilter(intent.getAction());
		// Priority -1 places the probe after receivers of default priority 0, so it only sees the
		// intent when nothing before it aborted the ordered broadcast.
		filter.setPriority(-1);
		app.registerReceiver(probe, filter);
		app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Unregistering keeps one call's probe from counting the deliveries of the next call.
		app.unregisterReceiver(probe);
		return got[0];
	}
	
	/**
	 * An SMS-DELIVER PDU saying "hi", from the international number whose semi-octets are given.
	 */
	private static Intent sms(String addressSemiOctets)
	{
		// BigInteger drops leading zero bytes, so an extra leading byte "10" is put in front to
		// keep the zero byte that follows it.
		byte[] pdu = new BigInteger("1000040B91" + addressSemiOctets + "000032102101000000" + "02E834", 16).toByteArray();
		// copyOfRange removes that extra first byte again; the PDU goes in the "pdus" extra as a
		// one-element Object array.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {Arrays.copyOfRange(pdu, 1, pdu.length)});
	}
	
	/**
	 * "calls/messages" counts of the block notification, each with the label that stands beside it.
	 */
	private String counts()
	{
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationUtil.blockNotifId);
		// Applying the RemoteViews into a throwaway FrameLayout parent inflates the real layout so
		// its texts can be read.
		View view = notification.contentView.apply(app, new FrameLayout(app));
		return row(view.findViewById(R.id.calls_count)) + "/" + row(view.findViewById(R.id.messages_count));
	}
	
	private static String row(View count)
	{
		// The count and its label share a parent with the count first, so "1" and "Calls blocked"
		// join to "1 Calls blocked".
		ViewGroup row = (ViewGroup) count.getParent();
		return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText();
	}
	
	private static int logs(String tag)
	{
		// Counts every entry logged under the tag; the tags used here name a method, e.g.
		// "CallBlockingService#silenceRinger()".
		return ShadowLog.getLogsForTag(tag).size();
	}
	
	@Test
	public void ringingCallFromABlockedNumberIsSilencedSentToVoicemailAndReported() throws Exception
	{
		// Records the telephony methods the app calls; after the block it must hold exactly
		// ["endCall"].
		List<String> telephony = phoneService();
		loadRules("('5551234567',1,2)");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The formatted number must match the rule's "5551234567" and come back in the report as
		// "15551234567".
		phone(EXTRA_STATE_RINGING, "+1 (555) 123-4567");
		assertEquals(blocked("call", "15551234567", "blocklist", "2"), page());
		assertEquals(Arrays.asList("endCall"), telephony);
		// One silence and one unsilence log: the ringer is muted while the call is ended and
		// restored afterwards, as the next assertion checks.
		assertEquals(1, logs("CallBlockingService#silenceRinger()"));
		assertEquals(1, logs("CallBlockingService#unsilenceRinger()"));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_RING) || PreferenceService.isCallSilenced(app));
		assertEquals("1 Calls blocked/0 Messages blocked", counts());
		
		// The block action answers the call with media-button events named in the empty lolgen
		// array, so it ends in onReceive's catch: ringer restored, no hang-up pending, no report
		loadRules("('5551234567',1,1)");
		phone(EXTRA_STATE_RINGING, "5551234567");
		// The same URL as before, so this call loaded no new report; the counts below likewise
		// stay at one call.
		assertEquals(blocked("call", "15551234567", "blocklist", "2"), page());
		// The second unsilence log shows the ringer was restored on this path as well.
		assertEquals(2, logs("CallBlockingService#unsilenceRinger()"));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_RING) || PreferenceService.getPhoneStateHangUp(app));
		assertEquals("1 Calls blocked/0 Messages blocked", counts());
	}
	
	@Test
	public void callNotBlockedShowsCallerIdAndReachesOffhookAndIdle() throws Exception
	{
		// No rules, so the call is not blocked and the caller-ID handling runs instead.
		loadRules();
		// Creates the page's option table and switches the callerId option on, so the incoming
		// number is sent to the page.
		app.getDatabaseHelper().executeSQL(app, "CREATE TABLE IF NOT EXISTS blockingOptions (optionType TEXT, checked INT)");
		app.getDatabaseHelper().executeSQL(app, "INSERT INTO blockingOptions VALUES ('callerId', 1)");
		phone(EXTRA_STATE_RINGING, "5551234567");
		String shown = CB + "callbackNewIncomingNumber('{\"phone\":\"5551234567\"}');";
		// Waits until the page has received the callback before its URL is read.
		HostTestRunner.awaitPageCallback("callbackNewIncomingNumber", "");
		assertEquals(shown, page());
		
		phone(EXTRA_STATE_OFFHOOK, null);
		// Going off-hook logs CallerIdUtil#notifyCallEnded once.
		assertEquals(1, logs("CallerIdUtil#notifyCallEnded"));
		// A state outside the three TelephonyManager constants still marks a call in progress and
		// loads nothing new on the page.
		phone("DIALING", null);
		assertTrue(PreferenceService.getPhoneStateCallInProgress(app));
		assertEquals(shown, page());
		// A hang-up still pending when the call ends answers nothing.
		PreferenceService.setPhoneStateHangUp(true, app);
		phone(EXTRA_STATE_IDLE, null);
		assertFalse(PreferenceService.getPhoneStateCallInProgress(app) || PreferenceService.getPhoneStateHangUp(app));
		// Reaching IDLE clears both flags and loads the downloadAd callback.
		assertEquals(CB + "downloadAd('{}');", page());
		// No "Answering" log shows the pending hang-up was only cleared.
		assertTrue(ShadowLog.getLogsForTag("CallBlockingReceiver").stream().noneMatch(log -> log.msg.contains("Answering")));
	}
	
	@Test
	public void smsFromABlockedNumberIsAbortedAndReported() throws Exception
	{
		loadRules("('5551234567',2,1)");
		// false: the blocker aborted the ordered broadcast before it reached the probe; the next
		// lines see it reported as "sms" and counted once.
		assertFalse(passes(sms("5155214365F7")));
		assertEquals(blocked("sms", "15551234567", "blocklist", "1"), page());
		assertEquals("0 Calls blocked/1 Messages blocked", counts());
		// A sender not in the rules: the broadcast reaches the probe and the page keeps the
		// earlier report.
		assertTrue(passes(sms("5155674523F1")));
		assertEquals(blocked("sms", "15551234567", "blocklist", "1"), page());
	}
	
	@Test
	public void mmsPushFromABlockedNumberIsAbortedAndAnUnparsableOneLoggedAndPassed() throws Exception
	{
		loadRules("('5551234567',2,1)");
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] {(byte) 0x8C, (byte) 0x82, (byte) 0x98, 't', 'x', '1', 0, (byte) 0x8D, (byte) 0x92, (byte) 0x89, 0x1A, (byte) 0x80, 0x18, (byte) 0xEA});
		// The sender address as a text string; the report shows it as "15551234567".
		pdu.write("+15551234567/TYPE=PLMN\0".getBytes("US-ASCII"));
		pdu.write(new byte[] {(byte) 0x8A, (byte) 0x80, (byte) 0x8E, 0x02, 0x0B, (byte) 0xB8, (byte) 0x88, 0x05, (byte) 0x81, 0x03, 0x09, 0x3A, (byte) 0x80, (byte) 0x83});
		pdu.write("http://127.0.0.1/m\0".getBytes("US-ASCII"));
		byte[] data = pdu.toByteArray();
		// The PDU travels in the "data" extra; the push is aborted and reported with type "sms",
		// the same callback as a text message.
		assertFalse(passes(new Intent(MMS).putExtra("data", data)));
		assertEquals(blocked("sms", "15551234567", "blocklist", "1"), page());
		
		// With no rules loaded, the truncated push below must still reach the probe after its
		// headers fail to parse.
		loadRules();
		// Twenty bytes cut the PDU short, so header parsing fails; the blocker logs this and lets
		// the broadcast through.
		assertTrue(passes(new Intent(MMS).putExtra("data", Arrays.copyOf(data, 20))));
		assertTrue(ShadowLog.getLogsForTag("MMSBlocker").stream().anyMatch(log -> log.msg.equals("Couldn't parse headers for WAP PUSH.")));
	}
	
	@Test
	public void deletingTheBlockNotificationClearsItsCounts() throws Exception
	{
		loadRules("('5551234567',2,1)");
		passes(sms("5155214365F7"));
		assertEquals("0 Calls blocked/1 Messages blocked", counts());
		// Sending the notification's deleteIntent acts as the user dismissing it; idling lets its
		// receiver run.
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationUtil.blockNotifId).deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The next blocked SMS counts again from zero, so the notification reads one message
		// rather than two.
		passes(sms("5155214365F7"));
		assertEquals("0 Calls blocked/1 Messages blocked", counts());
		
		PreferenceService.setBlockNotificationEnabled(false, app);
		// With the block notification turned off, the notification already shown is not updated,
		// so it stays at one message.
		passes(sms("5155214365F7"));
		assertEquals("0 Calls blocked/1 Messages blocked", counts());
	}
}
