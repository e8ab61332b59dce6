/*
 * Runnable that removes dialog 3 and shows a long Toast saying track info could not be retrieved.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211414$18 implements Runnable {
	final Radio211414 radio;
	
	Radio211414$18(Radio211414 r) {
		this.radio = r;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
