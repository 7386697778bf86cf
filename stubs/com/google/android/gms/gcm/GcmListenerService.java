/*
 * Stand-in for Google Cloud Messaging's GcmListenerService (play-services-gcm, which no registry
 * here serves). GCM starts the service with the message's sender under "from" and its data as the
 * other extras; this hands them to onMessageReceived, then stops the service.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service
{
	public void onMessageReceived(String from, Bundle data)
	{
	}

	/**
	 * Every intent is handed on, whatever its action or message type.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Bundle data = intent.getExtras();
		String from = null;
		if (data != null)
		{
			from = data.getString("from");
			data.remove("from");
		}
		onMessageReceived(from, data);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
