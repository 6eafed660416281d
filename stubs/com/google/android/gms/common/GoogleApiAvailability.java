// Stand-in for Google Play services' GoogleApiAvailability: Play services are taken as present (SUCCESS).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability
{
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context)
	{
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}

	public boolean isUserResolvableError(int errorCode)
	{
		// This is always false here, while Play services answers true for codes such as
		// SERVICE_MISSING.
		return false;
	}
}
