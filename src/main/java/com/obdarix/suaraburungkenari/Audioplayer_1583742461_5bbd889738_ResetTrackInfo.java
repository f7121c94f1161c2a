/*
 * A Runnable that rebuilds the outer player's track-info fields from the given item alone, using
 * its title and description and blanking artist, album, year and comment, then removes dialog 3
 * and shows dialog 2.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583742461_5bbd889738_ResetTrackInfo
    implements Runnable
{

    Audioplayer_1583742461_5bbd889738_ResetTrackInfo(Audioplayer_1583742461_5bbd889738 outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // The old dialog is removed and the info fields are cleared before the new values are set,
        // and showingTrackInfo is set before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1583742461_5bbd889738 outer;
    final AudioItem item;
}
