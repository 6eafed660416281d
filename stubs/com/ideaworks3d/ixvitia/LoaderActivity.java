// Stand-in for the Marmalade engine's activity (com.ideaworks3d.ixvitia.LoaderActivity): the engine itself is
// not here; this keeps the activity that the game extends and the m_Activity that its extensions read.
package com.ideaworks3d.ixvitia;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity
{
	public static LoaderActivity m_Activity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Activity = this;
	}
}
