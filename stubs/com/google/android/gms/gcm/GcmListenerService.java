// Stand-in for Google Play services' GcmListenerService: hands a push (com.google.android.c2dm.intent.RECEIVE)
// to onMessageReceived, or to onDeletedMessages when the push service dropped messages.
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

	public void onDeletedMessages()
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
			if ("deleted_messages".equals(data.getString("message_type"))) {
				onDeletedMessages();
			} else {
				String from = data.getString("from");
				data.remove("from");
				onMessageReceived(from, data);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
