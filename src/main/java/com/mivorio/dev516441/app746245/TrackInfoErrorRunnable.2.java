/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio211423 radio;
	
	TrackInfoErrorRunnable (Radio211423 r)
	{
		this.radio = r;
	}

	@Override
	public final void run()
	{
		radio.removeDialog (3);
		Toast.makeText (radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}		
}
