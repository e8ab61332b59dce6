/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211428$18 implements Runnable {
	final Radio211428 owner;

	Radio211428$18(final Radio211428 radio211428) {
		this.owner = radio211428;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
