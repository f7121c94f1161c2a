package com.obdarix.suaraburungkenari;

final class Audioplayer_1583737545_d66ee37607_TrackInfoHandler implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1583737545_d66ee37607 this$0;

    Audioplayer_1583737545_d66ee37607_TrackInfoHandler(Audioplayer_1583737545_d66ee37607 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.infoTitle = this.val$item.title;
        // Title and description always come from the item. Artist, album and genre are blank when
        // trackInfo is null, and the comment is always cleared.
        if(trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }

        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
