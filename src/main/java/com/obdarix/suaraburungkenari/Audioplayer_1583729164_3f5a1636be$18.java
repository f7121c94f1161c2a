package com.obdarix.suaraburungkenari;

/**
 * Shows dialog 2 with only the item's title and path, clearing every other track field. Unlike
 * $17, access$5500 runs before the fields are set.
 */
final class Audioplayer_1583729164_3f5a1636be$18 implements Runnable {

    final  Audioplayer_1583729164_3f5a1636be audioplayer;
    final  AudioItem item;
    Audioplayer_1583729164_3f5a1636be$18(Audioplayer_1583729164_3f5a1636be audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1583729164_3f5a1636be.access$5300(this.audioplayer);
        Audioplayer_1583729164_3f5a1636be.access$5500(this.audioplayer);
        this.audioplayer.trackTitle = this.item.title;
        this.audioplayer.trackArtist = "";
        this.audioplayer.trackAlbum = "";
        this.audioplayer.trackYear = "";
        this.audioplayer.trackComment = "";
        this.audioplayer.trackPath = this.item.path;
        Audioplayer_1583729164_3f5a1636be.access$5100(this.audioplayer);
        this.audioplayer.trackInfoShown = true;
        this.audioplayer.showDialog(2);
    }
}
