/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string when track info
 * could not be fetched.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio211422 radio;
	
	TrackInfoErrorRunnable(final Radio211422 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
