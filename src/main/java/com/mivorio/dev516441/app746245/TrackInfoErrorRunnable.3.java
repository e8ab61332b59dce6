/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio211427 owner;

    TrackInfoErrorRunnable(Radio211427 radio211427)
    {
        owner = radio211427;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
