/*
 * Checks BlockingManager.shouldBlock against rules stored in the EventControl table. loadRules
 * waits for the rule load the app start runs on another thread, then rewrites the table, clears
 * the managers and reloads them so the two loads never interleave. decide flattens each result to
 * shouldBlock/action/reason. The tests show these row rules: EventCode 1 applies to calls, 2 to
 * texts and 3 to both; ActionCode 0 whitelists; a trailing * makes a prefix group; and empty,
 * UNKNOWN and DND are special cases.
 */
package com.eldevex.core.util;

import com.eldevex.core.HostTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.eldevex.core.EldeVexApplication;
import com.eldevex.core.service.database.PrivacyDatabaseHelper;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class BlockingManagerTest
{
	/**
	 * Waits for the app start's rule load, puts the rows "('MatchValue',EventCode,ActionCode)" into
	 * EventControl as the page does and loads them as the app start does.
	 */
	public static void loadRules(String... rows) throws InterruptedException
	{
		// Polls every 10 ms and fails after 10 seconds if the startup load is still running.
		for (long end = System.currentTimeMillis() + 10000; startupLoadRunning(); Thread.sleep(10))
		{
			assertTrue("startup rule load still running", System.currentTimeMillis() < end);
		}
		EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
		PrivacyDatabaseHelper db = app.getDatabaseHelper();
		db.executeSQL(app, "DELETE FROM EventControl");
		for (String row : rows)
		{
			db.executeSQL(app, "INSERT INTO EventControl (MatchValue, EventCode, ActionCode) VALUES " + row);
		}
		// Managers are cleared before reloading so rules from an earlier call do not remain.
		app.getBlockingManager().clearEventControlManagers();
		db.manageEventControlTable(app);
	}
	
	private static boolean startupLoadRunning()
	{
		// Scans every live thread's stack for either loading method. Finding either one means the
		// startup load is still under way.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement frame : stack)
			{
				if (frame.getClassName().equals(BlockingManager.class.getName()) && frame.getMethodName().equals("clearEventControlManagers")
						|| frame.getClassName().equals(PrivacyDatabaseHelper.class.getName()) && frame.getMethodName().equals("manageEventControlTable"))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	private static String decide(String number, boolean isCall)
	{
		HashMap<String, String> result = BlockingManager.getInstance().shouldBlock(number, isCall, RuntimeEnvironment.getApplication());
		// A key missing from the result shows up as null in the joined string.
		return result.get("shouldBlock") + "/" + result.get("action") + "/" + result.get("reason");
	}
	
	@Test
	public void whitelistBeatsBlockListAndNumbersMatchOnTheirLast10Digits() throws Exception
	{
		// Matching uses the last 10 digits of the number. 15551234567 ends in 5551234567, which
		// matches both a blocking rule and a whitelist rule, and the whitelist wins. 5557654321
		// matches an exact blocking rule and the 555765* whitelist group, and the group wins.
		// 19005550000 ends in 9005550000, which matches 900*. 445552223333 ends in 5552223333,
		// which matches the (555) 222-3333 rule with action 2.
		loadRules("('+1 (555) 123-4567',1,2)", "('555-123-4567',1,0)", "('555*',1,1)", "('5557654321',1,1)", "('555765*',1,0)",
				"('900*',1,1)", "('(555) 222-3333',1,2)");
		assertEquals("false/0/whitelist", decide("15551234567", true));
		assertEquals("false/0/group whitelist 555765*", decide("5557654321", true));
		assertEquals("true/1/group 555*", decide("5550000000", true));
		assertEquals("true/1/group 900*", decide("19005550000", true));
		assertEquals("true/2/blocklist", decide("445552223333", true));
		// No rule covers this number, so nothing blocks it.
		assertEquals("false/0/none", decide("7772223333", true));
	}
	
	@Test
	public void specialCasesBlockPrivateUnknownAndEveryOtherNumberOnDnd() throws Exception
	{
		// Registers Contacts as the contacts provider so the UNKNOWN rule can tell a saved number
		// from an unsaved one.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		loadRules("('empty',1,1)", "('UNKNOWN',1,2)");
		// An empty number hits the empty rule with action 1. 5550001111 is not in contacts, so
		// UNKNOWN applies with action 2. 5559998888 is the one contact, so neither rule blocks it.
		assertEquals("true/1/EMPTY", decide("", true));
		assertEquals("true/2/UNKNOWN", decide("5550001111", true));
		assertEquals("false/0/none", decide("5559998888", true));
		
		// DND blocks every number, empty ones included, yet an exact whitelist entry still
		// overrides it.
		loadRules("('DND',1,1)", "('5559998888',1,0)");
		assertEquals("true/1/DND", decide("", true));
		assertEquals("true/1/DND", decide("5550001111", true));
		assertEquals("false/0/whitelist", decide("5559998888", true));
	}
	
	@Test
	public void smsRulesAreSeparateFromCallRules() throws Exception
	{
		// 5550001111 has a call-only rule, so as a text only the text DND rule applies. 5550002222
		// is blocked only as a text, and the text DND rule leaves calls alone. 5550003333 has code
		// 3 and is blocked both ways. The text whitelist entry for 5550005555 overrides the text
		// DND rule.
		loadRules("('5550001111',1,1)", "('5550002222',2,1)", "('5550003333',3,1)", "('DND',2,1)", "('5550005555',2,0)");
		assertEquals("true/1/blocklist", decide("5550001111", true));
		assertEquals("true/1/DND", decide("5550001111", false));
		assertEquals("false/0/none", decide("5550002222", true));
		assertEquals("true/1/blocklist", decide("5550002222", false));
		assertEquals("true/1/blocklist", decide("5550003333", true));
		assertEquals("true/1/blocklist", decide("5550003333", false));
		assertEquals("false/0/whitelist", decide("5550005555", false));
	}
	
	/**
	 * The contacts provider: one contact, whose number is 5559998888.
	 */
	public static class Contacts extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// The row values fill the caller's projection in order, so the row assumes a
			// four-column projection.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only this number is a contact. Any other lookup gets an empty cursor.
			if (uri.getLastPathSegment().equals("5559998888"))
			{
				cursor.addRow(new Object[] {"Known", "7", null, "key7"});
			}
			return cursor;
		}
		
		/**
		 * The provider only answers queries. Every other operation does nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}
}
