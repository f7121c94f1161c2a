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
    public final void onDownloadFinished(DownloadResult td) {
        // Hands the item and its track data to the player.
        player.onTrackDataLoaded(item, td);
    }

    @Override
    public final void onError(String
                              errorMessage,
                              int httpStatusCode) {
        // Only codes -3 and -1 record the message; every other code is ignored.
        if (httpStatusCode == -3 ||
            httpStatusCode == -1)
        {
            player.downloadErrorMessage = errorMessage;
        }
    }

    private final Audioplayer_1583745979_ab16f93b36
      player;

}
