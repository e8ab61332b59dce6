/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211419$18 implements Runnable {
    final Radio211419 radio;

    Radio211419$18(Radio211419 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
