/*
 * Forwards scroll offset changes, new and old, to native code.
 */
package com.ixvitia;

public class IwNUIOnScrollChangedListener {

	public native void onScrollChanged(int l, int t, int oldl, int oldt);

}
