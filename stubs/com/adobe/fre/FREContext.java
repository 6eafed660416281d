// Stand-in for Adobe AIR's FREContext (AIR runtime): the context an AIR native extension's functions run in.
package com.adobe.fre;

import android.app.Activity;

/**
 * Subclasses of this stub need no getFunctions or dispose, unlike AIR's FREContext, where both are
 * abstract.
 */
public abstract class FREContext
{
	private Activity activity;

	public FREContext(Activity activity)
	{
		this.activity = activity;
	}

	public Activity getActivity()
	{
		return activity;
	}
}
