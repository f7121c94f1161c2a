/*
 * Runs on the failed track-info path. It removes dialog 3, shows a long toast and leaves the info
 * fields untouched.
 */
package com.obdarix.suaraburungkenari;

import android.widget.Toast;

final class Audioplayer_1583763991_83d5a47b2f_ShowTrackInfoError implements Runnable {

    final Audioplayer_1583763991_83d5a47b2f outer;

    Audioplayer_1583763991_83d5a47b2f_ShowTrackInfoError(Audioplayer_1583763991_83d5a47b2f outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
