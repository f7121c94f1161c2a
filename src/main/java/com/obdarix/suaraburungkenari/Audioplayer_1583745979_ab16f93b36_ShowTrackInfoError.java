package com.obdarix.suaraburungkenari;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a toast.
 */
final class Audioplayer_1583745979_ab16f93b36_ShowTrackInfoError implements Runnable {
    Audioplayer_1583745979_ab16f93b36_ShowTrackInfoError(Audioplayer_1583745979_ab16f93b36 audioplayer1) {
        player = audioplayer1;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audioplayer_1583745979_ab16f93b36
      player;
}
