/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev516441.app746245;

import android.widget.Toast;

final class Radio211424$18 implements Runnable {

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio211424$18(Radio211424 radio211424) {
        activity = radio211424;
    }

    final Radio211424 activity;
}
