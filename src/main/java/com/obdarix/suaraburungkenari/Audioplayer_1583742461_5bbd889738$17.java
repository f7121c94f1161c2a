package com.obdarix.suaraburungkenari;

/**
 * Fills the track info fields after a lookup, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1583742461_5bbd889738$17
    implements TrackInfoCallback
{

    Audioplayer_1583742461_5bbd889738$17(Audioplayer_1583742461_5bbd889738 outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1583742461_5bbd889738.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audioplayer_1583742461_5bbd889738.access$5100(outer);
        // Set before showDialog(2) so that the dialog sees the info as showing.
        outer.showingTrackInfo = true;
        Audioplayer_1583742461_5bbd889738.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1583742461_5bbd889738 outer;
    final AudioItem item;
}
