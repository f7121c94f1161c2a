/*
 * Callback tied to one player and one AudioItem; on receiving track info it fills the player's
 * info fields, taking title and path from the item and artist, album and year from the TrackInfo,
 * then shows the info dialog.
 */
package com.obdarix.suaraburungkenari;

/**
 * Replaces dialog 3 with dialog 2 showing this item's info. A null TrackInfo leaves artist, album
 * and year empty.
 */
final class Audioplayer_1583745979_ab16f93b36_TrackInfoHandler implements TrackInfoCallback {
      final AudioItem
        item;

      Audioplayer_1583745979_ab16f93b36_TrackInfoHandler(Audioplayer_1583745979_ab16f93b36 audioplayer, AudioItem item) {
          this.player = audioplayer;
          this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo ti) {
          player.removeDialog(3);
          
          player.clearTrackInfo();
          player.infoTitle = item.title;
          if (ti != null) {
              player.infoArtist = ti.artist;
              player.infoAlbum = ti.album;
              player.infoYear = ti.year;
          } else {
              player.infoArtist = "";
              player.infoAlbum = "";
              player.infoYear = "";
          }
          player.infoComment = "";
          player.infoPath = item.path;
          player.updateTrackInfo();
          player.showingTrackInfo = true;
          // Here the dialog is prepared after the fields are set and updateTrackInfo has run, the
          // reverse of ResetTrackInfo.
          player.prepareTrackInfoDialog();
          player.showDialog(2);
      }

      private final Audioplayer_1583745979_ab16f93b36
        player;

}
