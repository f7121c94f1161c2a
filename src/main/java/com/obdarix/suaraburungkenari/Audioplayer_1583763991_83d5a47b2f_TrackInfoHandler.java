/*
 * Callback that fills the outer object's track-info fields for one AudioItem from a TrackInfo
 * result, then swaps dialog 3 for dialog 2.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583763991_83d5a47b2f_TrackInfoHandler implements TrackInfoCallback {

    final Audioplayer_1583763991_83d5a47b2f outer;

    final AudioItem item;

    Audioplayer_1583763991_83d5a47b2f_TrackInfoHandler(
            Audioplayer_1583763991_83d5a47b2f outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.infoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year left blank.
        if (ti != null) {
            outer.infoArtist = ti.artist;
            outer.infoAlbum = ti.album;
            outer.infoYear = ti.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }

        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        // Unlike ResetTrackInfo, the dialog is prepared here after the fields are updated.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
