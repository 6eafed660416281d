/*
 * Main activity of the app, built on LoaderActivity. It publishes itself in a static field and
 * hands the launch intent to GCM setup. Each time the activity starts, it starts the install
 * tracker and sends the install event. Other code registers PauseResumeHandler objects in one
 * static list, which onPause and onResume walk in registration order. The back key goes to a
 * native callback, and the superclass never sees it.
 */
package com.GalneLin;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;

import com.ideaworks3d.ixvitia.LoaderActivity;

import jp.obririx.GCMInterface;
import jp.obririx.common.PauseResumeHandler;
import jp.quatenex.line.freecoin.sdk.LineTracker;

public class GalneLin extends LoaderActivity 
{
	/**
	 * Set in onCreate, so it holds the most recently created instance for static and native
	 * callers.
	 */
	public static GalneLin m_Activity = null;
	private final String TAG = "CustomActivity";
	/**
	 * Shared by every instance and allows duplicates, so a handler added twice is called twice,
	 * and remove drops only its first occurrence.
	 */
	private static final ArrayList<PauseResumeHandler> smPauseResumeHandlers = new ArrayList<PauseResumeHandler>();
	
	public static void addPauseResumeHandler(PauseResumeHandler handler)
	{
		smPauseResumeHandlers.add(handler);
	}
	
	public static void removePauseResumeHandler(PauseResumeHandler handler)
	{
		smPauseResumeHandlers.remove(handler);
	}
	
	public int foobar()
	{
		return 0;
	}
	
	public static native void BackButtonPressedCallback(int position_id);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		m_Activity = this;
		
		//GCM
		GCMInterface.setup(getIntent());
		
	}
	
	
	@Override
    protected void onStart() 
	{
        super.onStart();
        
        //The first argument is for LOG enabled/disabled.
        LineTracker.showLog(false);
        // Runs on every onStart, including returns from the background, not only on first
        // creation.
        LineTracker.startTracker(this);
        //Send Install Campaign Event to LINE
        LineTracker.getInstance().sendInstallEvent();
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Iterates over a copy, so a handler may add or remove handlers during its callback
		// without a ConcurrentModificationException.
		for (PauseResumeHandler handler : new ArrayList<PauseResumeHandler>(smPauseResumeHandlers))
			handler.handleOnPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		for (PauseResumeHandler handler : new ArrayList<PauseResumeHandler>(smPauseResumeHandlers))
			handler.handleOnResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	    	// Sends 1 to native code and skips super, so the base classes never handle the back
	    	// key-down; onKeyUp does the same for the release.
	    	BackButtonPressedCallback(1);
	        
	        return false;
	    }
	    else
	    {   
	    	return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return false;
	    }
	    else
	    {   
	    	return super.onKeyUp(keyCode, event);
	    }
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
    }

   
}
