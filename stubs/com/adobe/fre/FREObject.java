// Stand-in for Adobe AIR's FREObject (AIR runtime): an ActionScript value handed to a native function.
package com.adobe.fre;

public class FREObject
{
	private final Object value;

	public FREObject(Object value)
	{
		this.value = value;
	}

	/**
	 * A value that is not a String throws ClassCastException here, where AIR's FREObject throws
	 * FRETypeMismatchException.
	 */
	public String getAsString()
	{
		return (String) value;
	}

	public int getAsInt()
	{
		return ((Number) value).intValue();
	}
}
