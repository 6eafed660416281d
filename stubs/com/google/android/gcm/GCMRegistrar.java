// Stand-in for the legacy GCM client library's GCMRegistrar: the app's registration as the library keeps it.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar
{
	private static final String PREFS = "com.google.android.gcm";

	public static boolean isRegisteredOnServer(Context context)
	{
		// Any stored id counts here, while the GCM library reads its own flag, set by
		// setRegisteredOnServer.
		return getRegistrationId(context).length() > 0;
	}

	static String getRegistrationId(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String registrationId)
	{
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", registrationId).commit();
	}
}
