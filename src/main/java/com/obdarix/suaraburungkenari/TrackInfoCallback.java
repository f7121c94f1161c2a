package com.obdarix.suaraburungkenari;

/**
 * Receives a track's tags on the UI thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
