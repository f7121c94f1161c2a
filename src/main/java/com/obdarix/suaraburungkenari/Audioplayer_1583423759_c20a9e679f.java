/*
 * Supplies Audioplayer's hooks with static calls into its own PlaylistManager and new helper
 * objects. Each helper is given this screen and, where needed, the item.
 */
package com.obdarix.suaraburungkenari;

import android.content.Intent;

/**
 * One of the track list screens: binds its own PlaylistManager and helper classes.
 */
public class Audioplayer_1583423759_c20a9e679f extends Audioplayer {
    /**
     * The prefix and load intent must come from the same manager, or the receiver would listen for
     * actions that manager never sends.
     */
    @Override
    String playlistPrefix() {
        return Audioplayer_1583423759_c20a9e679f_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1583423759_c20a9e679f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1583423759_c20a9e679f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583423759_c20a9e679f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The subclass Audioplayer_1583394016_edfcd962a7 inherits these four factories, so its helpers
     * get it passed in as this type.
     */
    @Override
    Downloader.Listener createDownloadListener(AudioItem item) {
        return new Audioplayer_1583423759_c20a9e679f_TrackDataListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1583423759_c20a9e679f_TrackInfoHandler(this, item);
    }

    @Override
    Runnable createItemInfo(AudioItem item) {
        return new Audioplayer_1583423759_c20a9e679f_ResetTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audioplayer_1583423759_c20a9e679f_ShowTrackInfoError(this);
    }
}
