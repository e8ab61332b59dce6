/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, with radio as the
 * Context.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211409$18
    implements Runnable
{
    final Radio211409 radio;

    Radio211409$18(Radio211409 radio2)
    {
        radio = radio2;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
