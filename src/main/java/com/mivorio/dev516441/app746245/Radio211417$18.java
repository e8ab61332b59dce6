/*
 * Runnable holding a Radio211417 instance, which run uses both to remove a dialog and as the
 * Context for a long toast.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211417$18
        implements Runnable
{
    
    Radio211417$18(Radio211417 radio211417)
    {
        outer = radio211417;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Closes dialog 3, then shows the message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio211417 outer;
}
