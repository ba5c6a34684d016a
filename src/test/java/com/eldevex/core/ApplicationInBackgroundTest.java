/*
 * Checks isApplicationInBackground against task lists set through Robolectric's ActivityManager
 * shadow. An empty list and the app's own package on top both count as foreground. Only another
 * package on top counts as background.
 */
package com.eldevex.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class ApplicationInBackgroundTest
{
	@Test
	public void onlyAnotherPackageOnTopMeansBackground()
	{
		EldeVexApplication app = (EldeVexApplication) RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// An empty task list comes first and must read as foreground.
		shadowOf(am).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		assertFalse(app.isApplicationInBackground());
		String[] tops = {app.getPackageName(), "com.android.dialer"};
		for (int i = 0; i < 2; i++)
		{
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(tops[i], tops[i] + ".Main");
			shadowOf(am).setTasks(Collections.singletonList(task));
			// The expected value is i == 1: false for the app's own package, true for the other
			// one.
			assertEquals(i == 1, app.isApplicationInBackground());
		}
	}
}
