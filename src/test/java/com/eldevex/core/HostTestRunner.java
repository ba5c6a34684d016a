package com.eldevex.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.eldevex.core.util.EldeVexAnalyticsUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

/**
 * Robolectric as the app's host. The app's threads (its start's workers, the static analytics
 * thread) outlive a test; before Robolectric takes a test's environment down, the work they still
 * do is let finish, as on a device, where the environment never goes away under them.
 */
public class HostTestRunner extends RobolectricTestRunner
{
	public HostTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}
	
	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass()
	{
		return Lifecycle.class;
	}
	
	public static class Lifecycle extends DefaultTestLifecycle
	{
		@Override
		public void afterTest(Method method)
		{
			long deadline = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < deadline && (appThreadsBusy() || !analyticsQueueDrained()))
			{
				SystemClock.sleep(20);
			}
			super.afterTest(method);
		}
		
		private static boolean appThreadsBusy()
		{
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			{
				for (StackTraceElement frame : thread.getValue())
				{
					if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.eldevex.core."))
					{
						return true;
					}
				}
			}
			return false;
		}
		
		private static boolean analyticsQueueDrained()
		{
			HandlerThread thread = EldeVexAnalyticsUtil.getHandlerThreadInstance();
			CountDownLatch done = new CountDownLatch(1);
			try
			{
				return thread.getLooper() == null || !new Handler(thread.getLooper()).post(done::countDown)
						|| done.await(2, TimeUnit.SECONDS);
			}catch(InterruptedException exception)
			{
				return true;
			}
		}
	}
}
