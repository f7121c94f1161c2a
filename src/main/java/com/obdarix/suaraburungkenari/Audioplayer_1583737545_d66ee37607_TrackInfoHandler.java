/*
 * Fills in the track-info dialog once track info arrives. Title and description come from the
 * item, and artist, album and genre come from trackInfo. The activity's fields are refreshed,
 * marked as showing, and dialog 3 gives way to dialog 2.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583737545_d66ee37607_TrackInfoHandler implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1583737545_d66ee37607 outer;

    Audioplayer_1583737545_d66ee37607_TrackInfoHandler(Audioplayer_1583737545_d66ee37607 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre blank, the same result as
        // ResetTrackInfo.
        if(trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }

        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
