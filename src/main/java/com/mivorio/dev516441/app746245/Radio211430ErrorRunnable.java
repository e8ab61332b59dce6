/*
 * Runnable that removes dialog 3 from its Radio211430 owner and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211430ErrorRunnable implements Runnable {
    final Radio211430 owner;

    Radio211430ErrorRunnable(Radio211430 radio211430) {
        owner = radio211430;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
