/*
 * Closes dialog 3 on a Radio211420 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211420$18 implements Runnable {
    Radio211420$18(final Radio211420 this$0) {
        this.radio = this$0;
    }

    @Override
    public final void run() {
        // Remove the dialog
        this.radio.removeDialog(3);
        // The Radio211420 serves as the toast's Context.
        Toast.makeText(
                this.radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }

    final Radio211420 radio;
}
