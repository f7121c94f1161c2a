package com.obdarix.suaraburungkenari;

/**
 * Fills the track fields from info, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1583729164_3f5a1636be$17 implements TrackInfoCallback {
    final Audioplayer_1583729164_3f5a1636be audioplayer;
    final AudioItem item;

    Audioplayer_1583729164_3f5a1636be$17(Audioplayer_1583729164_3f5a1636be audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioplayer.removeDialog(3);
        Audioplayer_1583729164_3f5a1636be.access$5300(audioplayer);
        audioplayer.trackTitle = item.title;
        // With null info, artist, album and year become empty so no earlier track's values remain.
        if (info != null) {
            audioplayer.trackArtist = info.artist;
            audioplayer.trackAlbum = info.album;
            audioplayer.trackYear = info.year;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackYear = "";
        }
        audioplayer.trackComment = "";
        audioplayer.trackPath = item.path;
        Audioplayer_1583729164_3f5a1636be.access$5100(audioplayer);
        // Marked shown before dialog 2 opens.
        audioplayer.trackInfoShown = true;
        Audioplayer_1583729164_3f5a1636be.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
