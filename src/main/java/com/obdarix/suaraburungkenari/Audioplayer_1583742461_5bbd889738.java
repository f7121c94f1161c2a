/*
 * Hooks this screen's own classes into the base Audioplayer. The playlist prefix, load intent and
 * current playlist go to static methods of its PlaylistManager. Each factory call returns a new
 * helper bound to this activity. The track-info helpers fill the title, description and year
 * fields before swapping dialog 3 for dialog 2, and the error helper only closes dialog 3.
 */
package com.obdarix.suaraburungkenari;

import android.content.Intent;

/**
 * One of the track list screens: binds its own PlaylistManager and helper classes.
 */
public class Audioplayer_1583742461_5bbd889738 extends Audioplayer {
    @Override
    String playlistPrefix() {
        return Audioplayer_1583742461_5bbd889738_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1583742461_5bbd889738_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The current playlist is held by the PlaylistManager, not in a field of this activity.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1583742461_5bbd889738_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583742461_5bbd889738_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.Listener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583742461_5bbd889738_TrackDataListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1583742461_5bbd889738_TrackInfoHandler(this, item);
    }

    @Override
    Runnable createItemInfo(AudioItem item) {
        return new Audioplayer_1583742461_5bbd889738_ResetTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audioplayer_1583742461_5bbd889738_ShowTrackInfoError(this);
    }
}
