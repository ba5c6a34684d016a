package com.eldevex.core.util;

import android.content.Context;

import java.util.HashMap;

/**
 * Holds the call and SMS rules of the EventControl table, as PrivacyDatabaseHelper loads them:
 * numbers keyed by their last 10 digits, groups by their "prefix*" match value, special cases by
 * their match value; each maps to its action code.
 */
public class BlockingManager 
{
	public static final int EVENTCODE_CALL = 1;
	public static final int EVENTCODE_SMS = 2;
	public static final int EVENTCODE_BOTH = 3;
	
	public static final int ACTIONCODE_ALLOW = 0;
	public static final int ACTIONCODE_BLOCK = 1;
	public static final int ACTIONCODE_VOICEMAIL = 2;
	
	public static final String MATCHVALUE_EMPTY_STRING = "EMPTY";
	public static final String MATCHVALUE_UNKNOWN = "UNKNOWN";
	public static final String MATCHVALUE_DND = "DND";
	
	private static final BlockingManager INSTANCE = new BlockingManager();
	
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
	
	public HashMap<String, String> shouldBlock(String number, boolean isCall, Context context)
	{
		throw new UnsupportedOperationException("issue 4: shouldBlock");
	}
	
	public HashMap<Long, Integer> getCallsBlocklistMap()
	{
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
