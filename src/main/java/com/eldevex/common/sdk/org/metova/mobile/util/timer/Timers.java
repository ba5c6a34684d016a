/*
 * Static wrapper over one java.util.Timer; its single thread runs the tasks one at a time, in
 * order of their due time.
 */
package com.eldevex.common.sdk.org.metova.mobile.util.timer;

import java.util.Timer;
import java.util.TimerTask;

public class Timers 
{
	/**
	 * One daemon timer shared by every caller, so scheduled tasks never keep the process alive.
	 */
	private static final Timer TIMER = new Timer("Timers", true);
	
	public static void schedule(TimerTask task, long delay)
	{
		TIMER.schedule(task, delay);
	}
}
