/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched; it
 * touches dialogs and a toast, so it belongs on the main thread.
 */
package com.obdarix.suaraburungkenari;

import android.widget.Toast;

final class Audioplayer_1583729164_3f5a1636be_ShowTrackInfoError implements Runnable {

    final Audioplayer_1583729164_3f5a1636be audioplayer;
    Audioplayer_1583729164_3f5a1636be_ShowTrackInfoError(Audioplayer_1583729164_3f5a1636be audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
