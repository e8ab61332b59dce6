/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211413$18 implements Runnable
{
    final Radio211413 radio;
    
    Radio211413$18(final Radio211413 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
