/*
 * Runnable that removes dialog 3 from the radio object and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211421$18
	implements Runnable {
	
	Radio211421$18(Radio211421 t2) {
		this.radio = t2;
	}
		
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
				.show();
	}

	final Radio211421 radio;
}
