/*
 * Runs on the failed track-info path. Dialog 3 is removed before the long toast appears, and no
 * info field or showingTrackInfo flag is touched.
 */
package com.obdarix.suaraburungkenari;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info was available.
 */
final class Audioplayer_1583742461_5bbd889738_ShowTrackInfoError
    implements Runnable
{

    Audioplayer_1583742461_5bbd889738_ShowTrackInfoError(Audioplayer_1583742461_5bbd889738 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1583742461_5bbd889738 outer;
}
