/*
 * Downloader listener tied to one player and one AudioItem: a finished download is handed to the
 * player's onTrackDataLoaded with that item, and an error only records its message on the player.
 */
package com.obdarix.suaraburungkenari;

/**
 * Receives the track data or an error for a track.
 */
final class Audioplayer_1583745979_ab16f93b36_TrackDataListener implements Downloader.Listener {

    final AudioItem
        item;

    Audioplayer_1583745979_ab16f93b36_TrackDataListener(Audioplayer_1583745979_ab16f93b36 audioplayer, AudioItem item) {
        this.player = audioplayer;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        player.onTrackDataLoaded(item, result);
    }

    @Override
    public final void onError(String
                              errorMessage,
                              int code) {
        // Other error codes are dropped; no dialog or callback runs here.
        if (code == Downloader.ERROR_NO_NETWORK ||
            code == Downloader.ERROR_DOWNLOAD)
        {
            player.downloadErrorMessage = errorMessage;
        }
    }

    private final Audioplayer_1583745979_ab16f93b36
      player;

}
