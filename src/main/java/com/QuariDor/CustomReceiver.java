/*
 * Fans one broadcast out to two receivers: the context and intent go first to a new
 * LineFreeCoinReceiver, then to a new ReferrerReceiver. If the first throws, the second never
 * runs.
 */
package com.QuariDor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.partytrack.sdk.ReferrerReceiver;

import jp.quatenex.line.freecoin.sdk.LineFreeCoinReceiver;

public class CustomReceiver extends BroadcastReceiver 
{	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		new LineFreeCoinReceiver().onReceive(context, intent);
    	new ReferrerReceiver().onReceive(context, intent);
	}

}
