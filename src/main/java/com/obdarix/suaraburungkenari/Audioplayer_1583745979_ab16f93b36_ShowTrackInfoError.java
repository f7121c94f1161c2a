/*
 * Runs on the failed track-info path. It closes dialog 3 and shows a long toast, and it sets none
 * of the info fields and not showingTrackInfo.
 */
package com.obdarix.suaraburungkenari;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a toast.
 */
final class Audioplayer_1583745979_ab16f93b36_ShowTrackInfoError implements Runnable {
    Audioplayer_1583745979_ab16f93b36_ShowTrackInfoError(Audioplayer_1583745979_ab16f93b36 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audioplayer_1583745979_ab16f93b36
      player;
}
