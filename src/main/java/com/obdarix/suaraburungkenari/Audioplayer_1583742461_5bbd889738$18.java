package com.obdarix.suaraburungkenari;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album, year and comment
 * are left blank.
 */
final class Audioplayer_1583742461_5bbd889738$18
    implements Runnable
{

    Audioplayer_1583742461_5bbd889738$18(Audioplayer_1583742461_5bbd889738 outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first so that it does not stay open beneath dialog 2.
        outer.removeDialog(3);
        Audioplayer_1583742461_5bbd889738.access$5300(outer);
        Audioplayer_1583742461_5bbd889738.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audioplayer_1583742461_5bbd889738.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1583742461_5bbd889738 outer;
    final AudioItem item;
}
