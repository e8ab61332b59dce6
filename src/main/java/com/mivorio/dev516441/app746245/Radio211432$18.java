/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211432$18 implements Runnable {

	final Radio211432 radio;

	Radio211432$18(Radio211432 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
