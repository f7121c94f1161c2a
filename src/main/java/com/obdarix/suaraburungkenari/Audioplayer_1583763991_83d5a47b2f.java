/*
 * Hooks this screen's own classes into the base Audioplayer. The playlist prefix and current
 * playlist go to static methods of its PlaylistManager, and the load intent comes from its
 * newLoadIntent. Each factory call returns a new helper bound to this activity. The track-info
 * helpers fill the title, path and year fields and then swap dialog 3 for dialog 2.
 */
package com.obdarix.suaraburungkenari;

import android.content.Intent;

/**
 * One of the track list screens: binds its own PlaylistManager and helper classes.
 */
public class Audioplayer_1583763991_83d5a47b2f extends Audioplayer {
    @Override
    String playlistPrefix() {
        return Audioplayer_1583763991_83d5a47b2f_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1583763991_83d5a47b2f_PlaylistManager.newLoadIntent(this, filename);
    }

    /**
     * The current playlist is held by the PlaylistManager, not in a field of this activity.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1583763991_83d5a47b2f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583763991_83d5a47b2f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.Listener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583763991_83d5a47b2f_TrackDataListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1583763991_83d5a47b2f_TrackInfoHandler(this, item);
    }

    @Override
    Runnable createItemInfo(AudioItem item) {
        return new Audioplayer_1583763991_83d5a47b2f_ResetTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audioplayer_1583763991_83d5a47b2f_ShowTrackInfoError(this);
    }
}
