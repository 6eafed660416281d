// Stand-in for the F.O.X AIR extension's context (jp.peldeVan.android.ane.PeldeVanContext), an AIR FREContext.
package jp.peldeVan.android.ane;

import android.app.Activity;

import com.adobe.fre.FREContext;

public class PeldeVanContext extends FREContext
{
	public PeldeVanContext(Activity activity)
	{
		super(activity);
	}
}
