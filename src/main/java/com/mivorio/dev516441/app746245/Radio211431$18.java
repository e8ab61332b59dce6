/*
 * Closes dialog 3 on the outer Radio211431 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211431$18
    implements Runnable
{

    final Radio211431 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio211431$18(Radio211431 outer)
    {
        this.outer = outer;
    }
}
