/*
 * Checks the small helpers NumbersUtil, PackagesUtil, LogReader and CallerIdUtil against
 * Robolectric's telephony, package manager and broadcasts. phoneService puts a
 * java.lang.reflect.Proxy under the "phone" binder name in ShadowServiceManager. The proxy stands
 * for the hidden ITelephony interface and records the name of every method called on it.
 * endAndAnswerCall uses this to see that ending a call reaches endCall, then collects the hang-up
 * and media-button broadcasts through sent().
 */
package com.eldevex.core.util;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IInterface;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.eldevex.core.service.preference.PreferenceService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(HostTestRunner.class)
public class UtilitiesTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The proxy implements this interface next to ITelephony, so an endCall method exists on it
	 * even where ITelephony does not declare one, and reflection finds it.
	 */
	public interface EndCall
	{
		void endCall();
	}

	@Test
	public void numbersPackagesAndLogLines()
	{
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number("+15551234567");
		// A leading "+1" is dropped, so "+15551234567" gives "5551234567". A 7-digit line number
		// comes back unchanged, and a null line number gives null.
		assertEquals("5551234567", NumbersUtil.getPhoneNumber(app));
		shadowOf(tm).setLine1Number("5551234");
		assertEquals("5551234", NumbersUtil.getPhoneNumber(app));
		shadowOf(tm).setLine1Number(null);
		assertNull(NumbersUtil.getPhoneNumber(app));
		// Non-digits are stripped and the last 10 digits kept. After trimLength is set to "7", the
		// same input keeps only the last 7 digits, "1234567".
		assertEquals("5551234567", NumbersUtil.getLast10Digits("+1 (555) 123-4567", app));
		PreferenceService.setUXSharedPreference(app, "trimLength", "7");
		assertEquals("1234567", NumbersUtil.getLast10Digits("+1 (555) 123-4567", app));

		assertTrue(PackagesUtil.listAllPackages(app).contains(app.getPackageName()));
		// isOriginalAppInstalled becomes true once a package named "com.eldevex.android" is
		// present in the shadow package manager.
		assertFalse(PackagesUtil.isOriginalAppInstalled(app));
		PackageInfo original = new PackageInfo();
		original.packageName = "com.eldevex.android";
		shadowOf(app.getPackageManager()).installPackage(original);
		assertTrue(PackagesUtil.isOriginalAppInstalled(app));

		// The number is taken from a CallCard "updatedNumber" log line with its punctuation
		// removed. A line without that pattern gives "", not null.
		assertEquals("5551234567", LogReader.regexNumberCheck("D/CallCard( 123): displayMainCallStatus: updatedNumber = (555) 123-4567", app));
		assertEquals("", LogReader.regexNumberCheck("compNum: 555-1234", app));
	}

	/**
	 * The phone service as the host gives it (ITelephony, with the endCall of older releases);
	 * returns the names of the methods called on it.
	 */
	public static List<String> phoneService() throws Exception
	{
		final List<String> calls = new ArrayList<String>();
		Class<?> telephony = Class.forName("com.android.internal.telephony.ITelephony");
		// Every call returns null. That suits void methods such as endCall, but a proxied method
		// with a primitive return type would make the proxy throw NullPointerException.
		Object phone = Proxy.newProxyInstance(telephony.getClassLoader(), new Class<?>[] {telephony, EndCall.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				calls.add(method.getName());
				return null;
			}
		});
		// Registering under "phone" makes the service-manager lookup for the telephony binder
		// return this proxy.
		ShadowServiceManager.addBinderService("phone", (Class<? extends IInterface>) telephony, (IInterface) phone);
		return calls;
	}

	@Test
	public void endAndAnswerCall() throws Exception
	{
		List<String> calls = phoneService();
		// With the call ringing and the hang-up flag set, endCurrentCall must call endCall and
		// broadcast ACTION_HANG_UP_ONGOING_CALL exactly once. It must also clear the flag.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		PreferenceService.setPhoneStateHangUp(true, app);
		CallerIdUtil.endCurrentCall(app);
		assertTrue(calls.contains("endCall"));
		assertEquals(1, sent("com.android.phone.ACTION_HANG_UP_ONGOING_CALL").size());
		assertFalse(PreferenceService.getPhoneStateHangUp(app));

		CallerIdUtil.answerCurrentCall(app, false);
		// The media-button broadcasts can arrive after answerCurrentCall returns, so the test
		// polls every 20 ms, for up to 5 seconds, until two have been sent.
		long deadline = System.currentTimeMillis() + 5000;
		while (sent(Intent.ACTION_MEDIA_BUTTON).size() < 2 && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		List<Intent> buttons = sent(Intent.ACTION_MEDIA_BUTTON);
		// Answering is a headset-hook press: the first broadcast carries ACTION_DOWN and the
		// second ACTION_UP, both with KEYCODE_HEADSETHOOK.
		for (int i = 0; i < 2; i++)
		{
			KeyEvent key = buttons.get(i).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, key.getKeyCode());
			assertEquals(i == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key.getAction());
		}
	}

	private List<Intent> sent(String action)
	{
		List<Intent> found = new ArrayList<Intent>();
		// Iterates over a copy so that broadcasts sent while the loop runs cannot disturb the
		// iteration.
		for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
			if (action.equals(intent.getAction()))
				found.add(intent);
		return found;
	}
}
