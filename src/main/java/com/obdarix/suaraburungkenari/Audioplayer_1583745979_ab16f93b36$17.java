package com.obdarix.suaraburungkenari;

/**
 * Replaces dialog 3 with dialog 2 showing this item's info. A null TrackInfo leaves artist, album
 * and description empty.
 */
final class Audioplayer_1583745979_ab16f93b36$17 implements TrackInfoCallback {
      final AudioItem
        item;

      Audioplayer_1583745979_ab16f93b36$17(Audioplayer_1583745979_ab16f93b36 audioplayer, AudioItem item) {
          this.player = audioplayer;
          this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo ti) {
          player.removeDialog(3);
          
          Audioplayer_1583745979_ab16f93b36.access$5300(player);
          player.infoTitle = item.title;
          if (ti != null) {
              player.infoArtist = ti.artist;
              player.infoAlbum = ti.album;
              player.infoDescription = ti.description;
          } else {
              player.infoArtist = "";
              player.infoAlbum = "";
              player.infoDescription = "";
          }
          // All info fields are set before showDialog(2), so they are in place when dialog 2 is
          // shown.
          player.infoDetails = "";
          player.infoLocation = item.location;
          Audioplayer_1583745979_ab16f93b36.access$5100(player);
          player.showingTrackInfo = true;
          Audioplayer_1583745979_ab16f93b36.access$5500(player);
          player.showDialog(2);
      }

      private final Audioplayer_1583745979_ab16f93b36
        player;

}
