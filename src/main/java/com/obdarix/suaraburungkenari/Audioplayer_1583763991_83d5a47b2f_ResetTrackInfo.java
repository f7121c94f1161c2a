/*
 * Runnable that resets the track-info display for one AudioItem: it removes dialog 3, clears the
 * info fields, fills only title and path from the item with the rest blank, then shows dialog 2.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583763991_83d5a47b2f_ResetTrackInfo implements Runnable {

    final Audioplayer_1583763991_83d5a47b2f outer;

    final AudioItem item;

    Audioplayer_1583763991_83d5a47b2f_ResetTrackInfo(Audioplayer_1583763991_83d5a47b2f outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
