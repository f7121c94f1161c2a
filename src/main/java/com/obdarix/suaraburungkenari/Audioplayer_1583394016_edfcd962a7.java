/*
 * Overrides only the four playlist hooks, pointing them at its own PlaylistManager, whose methods
 * have different names. The helper factories come from the parent, and playlistFile still gives
 * this class its own file name.
 */
package com.obdarix.suaraburungkenari;

import android.content.Intent;

/**
 * The screen that shares Audioplayer_1583423759_c20a9e679f's helper classes and keeps its own
 * playlist.
 */
public class Audioplayer_1583394016_edfcd962a7 extends Audioplayer_1583423759_c20a9e679f {
    /**
     * Its own prefix keeps the parent screen's playlist broadcasts away from this screen.
     */
    @Override
    String playlistPrefix() {
        return Audioplayer_1583394016_edfcd962a7_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1583394016_edfcd962a7_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1583394016_edfcd962a7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583394016_edfcd962a7_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
