/*
 * Runs on the failed track-info path. It removes dialog 3 on its activity and shows a long toast,
 * and it leaves every info field and showingTrackInfo as they were.
 */
package com.obdarix.suaraburungkenari;

import android.widget.Toast;

final class Audioplayer_1583737545_d66ee37607_ShowTrackInfoError implements Runnable {
    final Audioplayer_1583737545_d66ee37607 outer;

    Audioplayer_1583737545_d66ee37607_ShowTrackInfoError(Audioplayer_1583737545_d66ee37607 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The toast replaces dialog 3 when no track info is available.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
