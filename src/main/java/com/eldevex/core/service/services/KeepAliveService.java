/*
 * Charging state is refreshed by two paths that both call the application's setPowerStats with the
 * service as Context. The first is every start command. The second is a receiver for charger
 * connect and disconnect broadcasts, registered in onCreate and unregistered in onDestroy, so it
 * listens only while the service exists.
 */
package com.eldevex.core.service.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.eldevex.core.EldeVexApplication;

/**
 * Sticky service that keeps the charging state current: it records the power stats when started
 * and whenever the charger is connected or disconnected.
 */
public class KeepAliveService extends Service 
{
	/**
	 * Kept in a field so onDestroy can unregister the very instance onCreate registered.
	 */
	private final BroadcastReceiver powerReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			((EldeVexApplication) getApplication()).setPowerStats(KeepAliveService.this);
		}
	};
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(powerReceiver, filter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		((EldeVexApplication) getApplication()).setPowerStats(this);
		// START_STICKY asks the system to recreate the service after killing it and call this
		// again, possibly with a null intent, which is harmless since the intent is unused.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() 
	{
		unregisterReceiver(powerReceiver);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Binding is not supported; the service is only started.
		return null;
	}
}
