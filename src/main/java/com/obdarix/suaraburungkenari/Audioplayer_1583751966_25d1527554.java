/*
 * Hooks this screen's own classes into the base Audioplayer. Its PlaylistManager uses the names
 * getPrefix, getLoadedPlaylist and setLoadedPlaylist, and the methods here map them onto the base
 * hook names. Each factory call returns a new helper bound to this activity. The track-info
 * helpers fill the title, description and genre fields before showing dialog 2.
 */
package com.obdarix.suaraburungkenari;

import android.content.Intent;

/**
 * One of the track list screens: binds its own PlaylistManager and helper classes.
 */
public class Audioplayer_1583751966_25d1527554 extends Audioplayer {
    @Override
    String playlistPrefix() {
        return Audioplayer_1583751966_25d1527554_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1583751966_25d1527554_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The playlist is read from the PlaylistManager each time, so no copy is kept in this
     * activity.
     */
    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1583751966_25d1527554_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583751966_25d1527554_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Downloader.Listener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583751966_25d1527554_TrackDataListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1583751966_25d1527554_TrackInfoHandler(this, item);
    }

    @Override
    Runnable createItemInfo(AudioItem item) {
        return new Audioplayer_1583751966_25d1527554_ResetTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audioplayer_1583751966_25d1527554_ShowTrackInfoError(this);
    }
}
