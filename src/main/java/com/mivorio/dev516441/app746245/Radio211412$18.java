/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211412$18 implements Runnable {

	final Radio211412 activity;

	Radio211412$18(Radio211412 radio211412) {
		this.activity = radio211412;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
