/*
 * Callback that removes dialog 3, fills the player's track info fields and opens dialog 2. Title
 * and path always come from the item and the comment is always blank. Artist, album and year come
 * from the TrackInfo, or are blanked when it is null. prepareTrackInfoDialog runs only after
 * updateTrackInfo.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583729164_3f5a1636be_TrackInfoHandler implements TrackInfoCallback {
    final Audioplayer_1583729164_3f5a1636be audioplayer;
    final AudioItem item;

    Audioplayer_1583729164_3f5a1636be_TrackInfoHandler(Audioplayer_1583729164_3f5a1636be audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioplayer.removeDialog(3);
        audioplayer.clearTrackInfo();
        audioplayer.infoTitle = item.title;
        if (info != null) {
            audioplayer.infoArtist = info.artist;
            audioplayer.infoAlbum = info.album;
            audioplayer.infoYear = info.year;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        audioplayer.updateTrackInfo();
        audioplayer.showingTrackInfo = true;
        audioplayer.prepareTrackInfoDialog();
        audioplayer.showDialog(2);
    }
}
