// Stand-in for the F.O.X ad-tracking SDK's LtvManager: logs the LTV conversion it would send, with its parameters.
package jp.peldeVan.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LtvManager
{
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public LtvManager(AdManager adManager)
	{
	}

	public void addParam(String key, String value)
	{
		params.put(key, value);
	}

	public void sendLtvConversion(int ltvId)
	{
		Log.i(AdManager.TAG, "ltv " + ltvId + " params=" + params);
	}

	public void sendLtvConversion(int ltvId, String appName)
	{
		Log.i(AdManager.TAG, "ltv " + ltvId + " app=" + appName + " params=" + params);
	}

	public void clearParam()
	{
		params.clear();
	}
}
