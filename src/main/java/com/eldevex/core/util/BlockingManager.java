/*
 * A single eager instance holds ten rule maps, five for calls and five for SMS. Its getters hand
 * out the live maps so a loader can fill them, and clearEventControlManagers empties them all
 * before a reload. shouldBlock picks the five maps of one kind, normalizes the number, walks a
 * fixed order of rules and returns the first match as a map of strings. The maps are plain
 * HashMaps with no locking, so loading and checking must not run at the same time on different
 * threads.
 */
package com.eldevex.core.util;

import android.content.Context;

import com.eldevex.common.sdk.org.metova.mobile.util.text.Text;

import java.util.HashMap;

/**
 * Holds the call and SMS rules of the EventControl table, as PrivacyDatabaseHelper loads them:
 * numbers keyed by their last 10 digits, groups by their "prefix*" match value, special cases by
 * their match value; each maps to its action code.
 */
public class BlockingManager 
{
	/**
	 * BOTH equals CALL | SMS, so bit tests on an event code work for either kind.
	 */
	public static final int EVENTCODE_CALL = 1;
	public static final int EVENTCODE_SMS = 2;
	public static final int EVENTCODE_BOTH = 3;
	
	/**
	 * ALLOW is also the action reported when no rule matches.
	 */
	public static final int ACTIONCODE_ALLOW = 0;
	public static final int ACTIONCODE_BLOCK = 1;
	public static final int ACTIONCODE_VOICEMAIL = 2;
	
	/**
	 * Match values of special-case rows, compared ignoring case by findSpecialCase.
	 */
	public static final String MATCHVALUE_EMPTY_STRING = "EMPTY";
	public static final String MATCHVALUE_UNKNOWN = "UNKNOWN";
	public static final String MATCHVALUE_DND = "DND";
	
	private static final BlockingManager INSTANCE = new BlockingManager();
	
	/**
	 * Keys are the last 10 digits parsed as a Long, so leading zeros vanish: "0123456789" is
	 * stored and looked up as 123456789.
	 */
	private final HashMap<Long, Integer> callsBlocklistMap = new HashMap<Long, Integer>();
	private final HashMap<Long, Integer> callsWhitelistMap = new HashMap<Long, Integer>();
	private final HashMap<String, Integer> groupBlockMap = new HashMap<String, Integer>();
	private final HashMap<String, Integer> groupWhitelistMap = new HashMap<String, Integer>();
	private final HashMap<String, Integer> specialCasesCallBlocksMap = new HashMap<String, Integer>();
	
	private final HashMap<Long, Integer> smsBlocklistMap = new HashMap<Long, Integer>();
	private final HashMap<Long, Integer> smsWhitelistMap = new HashMap<Long, Integer>();
	private final HashMap<String, Integer> groupSmsBlockMap = new HashMap<String, Integer>();
	private final HashMap<String, Integer> groupSmsWhitelistMap = new HashMap<String, Integer>();
	private final HashMap<String, Integer> specialCasesSmsBlocksMap = new HashMap<String, Integer>();
	
	private BlockingManager()
	{
	}
	
	public static BlockingManager getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Empties every rule map.
	 */
	public void clearEventControlManagers()
	{
		callsBlocklistMap.clear();
		callsWhitelistMap.clear();
		groupBlockMap.clear();
		groupWhitelistMap.clear();
		specialCasesCallBlocksMap.clear();
		smsBlocklistMap.clear();
		smsWhitelistMap.clear();
		groupSmsBlockMap.clear();
		groupSmsWhitelistMap.clear();
		specialCasesSmsBlocksMap.clear();
	}
	
	/**
	 * Decides on a call (isCall) or a message from this number with the rules of its kind: the
	 * whitelist (exact, then group) allows; then the exact block list, the group prefixes and the
	 * special cases (no number, a number not in the contacts, do-not-disturb for any other) block.
	 * Returns "shouldBlock" ("true"/"false"), "action" (the deciding rule's action code, ALLOW when
	 * none) and "reason" (which rule decided, "none" when none).
	 */
	public HashMap<String, String> shouldBlock(String number, boolean isCall, Context context)
	{
		HashMap<Long, Integer> whitelist = isCall ? callsWhitelistMap : smsWhitelistMap;
		HashMap<String, Integer> groupWhitelist = isCall ? groupWhitelistMap : groupSmsWhitelistMap;
		HashMap<Long, Integer> blocklist = isCall ? callsBlocklistMap : smsBlocklistMap;
		HashMap<String, Integer> groupBlock = isCall ? groupBlockMap : groupSmsBlockMap;
		HashMap<String, Integer> specialCases = isCall ? specialCasesCallBlocksMap : specialCasesSmsBlocksMap;
		
		// A number that Text.isNull rejects leaves empty digits, which only the EMPTY and DND
		// special cases can then match.
		String digits = Text.isNull(number) ? "" : Text.stripNonNumericCharacters(number);
		String last10 = NumbersUtil.getLast10Digits(digits, context);
		// Exact rules are keyed by the number's last digits, as PrivacyDatabaseHelper stores them
		Long key = Text.isNull(last10) ? null : Long.valueOf(last10);
		
		// Whitelists are checked before block lists, so a number present in both is allowed.
		if (key != null && whitelist.containsKey(key))
		{
			return resolve(false, whitelist.get(key), "whitelist");
		}
		// The group whitelist also outranks the exact block list: with 5550109999 blocked exactly
		// and "555*" whitelisted, the call is allowed.
		String group = findGroup(groupWhitelist, digits, last10);
		if (group != null)
		{
			return resolve(false, groupWhitelist.get(group), "group whitelist " + group);
		}
		if (key != null && blocklist.containsKey(key))
		{
			return resolve(true, blocklist.get(key), "blocklist");
		}
		group = findGroup(groupBlock, digits, last10);
		if (group != null)
		{
			return resolve(true, groupBlock.get(group), "group " + group);
		}
		
		// Special-case keys keep the spelling of their row, so they are matched ignoring case
		String emptyRule = findSpecialCase(specialCases, MATCHVALUE_EMPTY_STRING);
		// The EMPTY rule applies only when no digits remain at all.
		if (digits.length() == 0 && emptyRule != null)
		{
			return resolve(true, specialCases.get(emptyRule), MATCHVALUE_EMPTY_STRING);
		}
		String unknownRule = findSpecialCase(specialCases, MATCHVALUE_UNKNOWN);
		// The contact lookup runs only when an UNKNOWN rule exists and there is a number, so
		// checks without that rule never touch the contacts provider.
		if (digits.length() > 0 && unknownRule != null)
		{
			// The contact id is "" when no contact has this number
			String[] contact = ContactUtil.getContactNameAndIdByNumber(context.getContentResolver(), digits);
			if (Text.isNull(contact[1]))
			{
				return resolve(true, specialCases.get(unknownRule), MATCHVALUE_UNKNOWN);
			}
		}
		String dndRule = findSpecialCase(specialCases, MATCHVALUE_DND);
		// DND blocks whatever reaches this point, including saved contacts and empty numbers when
		// no EMPTY rule matched.
		if (dndRule != null)
		{
			return resolve(true, specialCases.get(dndRule), MATCHVALUE_DND);
		}
		
		return resolve(false, ACTIONCODE_ALLOW, "none");
	}
	
	/**
	 * The "prefix*" key whose digits begin the number or its last digits, or null.
	 */
	private static String findGroup(HashMap<String, Integer> groups, String digits, String last10)
	{
		// HashMap order is unspecified, so when two groups match, e.g. "555*" and "5550*" for
		// 5550109999, which one decides the action and reason is not fixed.
		for (String group : groups.keySet())
		{
			// Drops the last character (the "*") and then non-digits, e.g. "555-*" gives "555"; an
			// empty key would make substring throw.
			String prefix = Text.stripNonNumericCharacters(group.substring(0, group.length() - 1));
			// Testing last10 too lets a prefix written without a country code match: digits
			// "15550109999" has last10 "5550109999", which starts with "555". A prefix that strips
			// to "" matches every number.
			if (digits.startsWith(prefix) || last10.startsWith(prefix))
			{
				return group;
			}
		}
		return null;
	}
	
	private static String findSpecialCase(HashMap<String, Integer> specialCases, String matchValue)
	{
		for (String rule : specialCases.keySet())
		{
			// The first key equal ignoring case wins, so duplicates differing only in case make
			// the choice depend on map order.
			if (Text.equalsIgnoreCase(rule, matchValue))
			{
				return rule;
			}
		}
		return null;
	}
	
	private static HashMap<String, String> resolve(boolean block, int action, String reason)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		// Both values are rendered as text, "true"/"false" and the decimal action code, so callers
		// parse them back.
		result.put("shouldBlock", "" + block);
		result.put("action", "" + action);
		result.put("reason", reason);
		return result;
	}
	
	public HashMap<Long, Integer> getCallsBlocklistMap()
	{
		// Returns the live map, not a copy; changes made through it alter what shouldBlock
		// decides.
		return callsBlocklistMap;
	}
	
	public HashMap<Long, Integer> getCallsWhitelistMap()
	{
		return callsWhitelistMap;
	}
	
	public HashMap<String, Integer> getGroupBlockMap()
	{
		return groupBlockMap;
	}
	
	public HashMap<String, Integer> getGroupWhitelistMap()
	{
		return groupWhitelistMap;
	}
	
	public HashMap<String, Integer> getSpecialCasesCallBlocksMap()
	{
		return specialCasesCallBlocksMap;
	}
	
	public HashMap<Long, Integer> getSmsBlocklistMap()
	{
		return smsBlocklistMap;
	}
	
	public HashMap<Long, Integer> getSmsWhitelistMap()
	{
		return smsWhitelistMap;
	}
	
	public HashMap<String, Integer> getGroupSmsBlockMap()
	{
		return groupSmsBlockMap;
	}
	
	public HashMap<String, Integer> getGroupSmsWhitelistMap()
	{
		return groupSmsWhitelistMap;
	}
	
	public HashMap<String, Integer> getSpecialCasesSmsBlocksMap()
	{
		return specialCasesSmsBlocksMap;
	}
}
