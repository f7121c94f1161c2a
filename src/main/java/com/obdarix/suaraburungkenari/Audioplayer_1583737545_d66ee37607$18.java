package com.obdarix.suaraburungkenari;

final class Audioplayer_1583737545_d66ee37607$18 implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1583737545_d66ee37607 this$0;

    Audioplayer_1583737545_d66ee37607$18(Audioplayer_1583737545_d66ee37607 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // This is the same path as the track-info callback but with no track info: only the title
        // and description are filled.
        this.this$0.removeDialog(3);
        Audioplayer_1583737545_d66ee37607.access$5300(this.this$0);
        // Here access$5500 runs before the fields are set; in the callback it runs after
        // access$5100.
        Audioplayer_1583737545_d66ee37607.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1583737545_d66ee37607.access$5100(this.this$0);
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
