// Stand-in for Google Play services' InstanceID: makes the registration token locally, for the sender and app
// (no Google server is reached).
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID
{
	private final Context context;

	private InstanceID(Context context)
	{
		this.context = context;
	}

	public static InstanceID getInstance(Context context)
	{
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
	{
		// extras is ignored here, while Play services sends it with the token request.
		String app = context.getPackageName();
		return scope + ":" + authorizedEntity + ":" + app + ":"
				+ UUID.nameUUIDFromBytes((authorizedEntity + app).getBytes("UTF-8"));
	}
}
