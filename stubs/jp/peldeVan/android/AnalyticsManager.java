// Stand-in for the F.O.X ad-tracking SDK's AnalyticsManager: logs the event or session start it would send.
package jp.peldeVan.android;

import android.content.Context;
import android.util.Log;

public class AnalyticsManager
{
	public static void sendEvent(Context context, String category, String action, String label, int value)
	{
		Log.i(AdManager.TAG, "event category=" + category + " action=" + action + " label=" + label + " value=" + value);
	}

	public static void sendStartSession(Context context)
	{
		Log.i(AdManager.TAG, "start session");
	}
}
