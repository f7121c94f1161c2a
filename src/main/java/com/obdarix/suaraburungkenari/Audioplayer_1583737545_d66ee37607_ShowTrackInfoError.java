package com.obdarix.suaraburungkenari;

import android.widget.Toast;

final class Audioplayer_1583737545_d66ee37607_ShowTrackInfoError implements Runnable {
    final /* synthetic */ Audioplayer_1583737545_d66ee37607 this$0;

    Audioplayer_1583737545_d66ee37607_ShowTrackInfoError(Audioplayer_1583737545_d66ee37607 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. It replaces dialog 3 when no track info is available.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
