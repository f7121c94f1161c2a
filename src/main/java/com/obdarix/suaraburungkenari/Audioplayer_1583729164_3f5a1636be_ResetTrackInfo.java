package com.obdarix.suaraburungkenari;

/**
 * Shows dialog 2 with only the item's title and path, clearing every other track field. Unlike
 * in the TrackInfoHandler, prepareTrackInfoDialog() runs before the fields are set.
 */
final class Audioplayer_1583729164_3f5a1636be_ResetTrackInfo implements Runnable {

    final  Audioplayer_1583729164_3f5a1636be audioplayer;
    final  AudioItem item;
    Audioplayer_1583729164_3f5a1636be_ResetTrackInfo(Audioplayer_1583729164_3f5a1636be audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        this.audioplayer.clearTrackInfo();
        this.audioplayer.prepareTrackInfoDialog();
        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.path;
        this.audioplayer.updateTrackInfo();
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);
    }
}
