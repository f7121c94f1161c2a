/*
 * Shows the track-info dialog for an item from its title and description alone. It removes dialog
 * 3, resets the activity's info fields with artist, album, genre and comment left blank, refreshes
 * them, marks the info as showing and opens dialog 2.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583737545_d66ee37607_ResetTrackInfo implements Runnable {
    final AudioItem item;
    final Audioplayer_1583737545_d66ee37607 outer;

    Audioplayer_1583737545_d66ee37607_ResetTrackInfo(Audioplayer_1583737545_d66ee37607 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        // Here prepareTrackInfoDialog() runs before the fields are set; in the callback it runs after
        // updateTrackInfo().
        this.outer.prepareTrackInfoDialog();
        this.outer.infoTitle = this.item.title;
        // These blanks match what TrackInfoHandler sets when it receives no track info.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
