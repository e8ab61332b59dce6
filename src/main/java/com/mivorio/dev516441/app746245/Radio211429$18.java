/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio as context.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211429$18 implements Runnable {

    final Radio211429 radio;

    Radio211429$18(Radio211429 radio1) {
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
