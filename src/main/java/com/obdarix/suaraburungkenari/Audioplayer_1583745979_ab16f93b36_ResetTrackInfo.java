/*
 * Runnable holding a player and an item that, when run, rebuilds the player's track-info fields
 * from the item alone and switches the visible dialog.
 */
package com.obdarix.suaraburungkenari;

/**
 * Shows dialog 2 with only the item's title and path; the other info fields are cleared.
 */
final class Audioplayer_1583745979_ab16f93b36_ResetTrackInfo implements Runnable {

        final AudioItem item;

    Audioplayer_1583745979_ab16f93b36_ResetTrackInfo(Audioplayer_1583745979_ab16f93b36 audioplayer, AudioItem item) {
        this.player = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);

        player.clearTrackInfo();
        // Unlike the TrackInfoHandler path, the dialog is prepared before the fields are filled
        // in.
        player.prepareTrackInfoDialog();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoPath = item.path;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    private final Audioplayer_1583745979_ab16f93b36
      player;

}
