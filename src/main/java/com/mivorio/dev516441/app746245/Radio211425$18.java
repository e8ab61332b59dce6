/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	private final Radio211425 owner;

	TrackInfoErrorToast(final Radio211425 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
