/*
 * Failure task that closes the track info progress dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211416$18 implements Runnable {
    final Radio211416 this$0;

    Radio211416$18(final Radio211416 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is the track info progress dialog
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
