// Stand-in for the F.O.X ad-tracking SDK's AdManager: no tracking server is reached; each call logs what it would send.
package jp.peldeVan.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdManager
{
	static final String TAG = "F.O.X";

	public AdManager(Context context)
	{
	}

	public void sendConversion(String conversionId)
	{
		Log.i(TAG, "conversion " + conversionId);
	}

	public void sendConversion(String conversionId, String appName)
	{
		Log.i(TAG, "conversion " + conversionId + " app=" + appName);
	}

	public void sendReengagementConversion(Intent intent)
	{
		Log.i(TAG, "reengagement " + intent.getData());
	}
}
