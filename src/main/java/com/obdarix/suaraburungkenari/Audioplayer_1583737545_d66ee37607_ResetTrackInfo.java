package com.obdarix.suaraburungkenari;

final class Audioplayer_1583737545_d66ee37607_ResetTrackInfo implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1583737545_d66ee37607 this$0;

    Audioplayer_1583737545_d66ee37607_ResetTrackInfo(Audioplayer_1583737545_d66ee37607 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // This is the same path as the track-info callback but with no track info: only the title
        // and description are filled.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here prepareTrackInfoDialog() runs before the fields are set; in the callback it runs after
        // updateTrackInfo().
        this.this$0.prepareTrackInfoDialog();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
