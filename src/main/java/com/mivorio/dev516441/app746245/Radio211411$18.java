package com.mivorio.dev516441.app746245;

import android.widget.Toast;

// anonymous inner classes
final class Radio211411$18 implements Runnable
{

	// outer class instance
	final Radio211411 owner;

	// inner class constructor
	Radio211411$18(Radio211411 owner)
	{
		this.owner = owner;
	}

	// methods from base classes
	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of the track info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
