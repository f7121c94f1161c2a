/*
 * A TrackInfoCallback for one item that fills the outer player's info fields, showing the item's
 * title and description with artist, album and year from the supplied TrackInfo, then removes
 * dialog 3 and shows dialog 2.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583742461_5bbd889738_TrackInfoHandler
    implements TrackInfoCallback
{

    Audioplayer_1583742461_5bbd889738_TrackInfoHandler(Audioplayer_1583742461_5bbd889738 outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.infoTitle = item.title;
        // A null TrackInfo gives empty strings for artist, album and year, which matches what
        // ResetTrackInfo shows.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled and updated, whereas
        // ResetTrackInfo prepares it before.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audioplayer_1583742461_5bbd889738 outer;
    final AudioItem item;
}
