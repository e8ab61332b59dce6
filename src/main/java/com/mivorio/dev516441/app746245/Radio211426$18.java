/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211426$18 implements Runnable {
	final Radio211426 radio;

	Radio211426$18(Radio211426 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Here 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
