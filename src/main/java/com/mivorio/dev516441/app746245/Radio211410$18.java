/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using outer as
 * the context.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211410$18 implements Runnable {
	final Radio211410 outer;

	Radio211410$18(final Radio211410 _radio211410) {
		this.outer = _radio211410;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
