// Stand-in for Adobe AIR's FREFunction (AIR runtime): a function an AIR native extension offers to ActionScript.
package com.adobe.fre;

public interface FREFunction
{
	FREObject call(FREContext context, FREObject[] args);
}
