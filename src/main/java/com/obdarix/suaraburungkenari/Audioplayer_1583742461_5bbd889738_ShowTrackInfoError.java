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
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1583742461_5bbd889738 outer;
}
