package com.obdarix.suaraburungkenari;

/**
 * Receives the track data or an error for a track.
 */
final class Audioplayer_1583745979_ab16f93b36$16 implements TrackDataFetcher.TrackInfoListener {

    final AudioItem
        item;

    Audioplayer_1583745979_ab16f93b36$16(Audioplayer_1583745979_ab16f93b36 audioplayer, AudioItem item) {
        this.player = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData td) {
        // Hands the item and its track data to the player.
        Audioplayer_1583745979_ab16f93b36.access$3300(player, item, td);
    }

    @Override
    public final void onError(String
                              errorMessage,
                              int httpStatusCode) {
        // Only codes -3 and -1 record the message; every other code is ignored.
        if (httpStatusCode == -3 ||
            httpStatusCode == -1)
        {
            player.lastErrorMessage = errorMessage;
        }
    }

    private final Audioplayer_1583745979_ab16f93b36
      player;

}
