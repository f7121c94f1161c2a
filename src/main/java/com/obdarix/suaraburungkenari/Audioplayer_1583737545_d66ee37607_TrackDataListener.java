package com.obdarix.suaraburungkenari;

final class Audioplayer_1583737545_d66ee37607_TrackDataListener implements Downloader.Listener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1583737545_d66ee37607 this$0;

    Audioplayer_1583737545_d66ee37607_TrackDataListener(Audioplayer_1583737545_d66ee37607 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        this.this$0.onTrackDataLoaded(this.val$item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in downloadErrorMessage. Other codes leave the
        // previous message unchanged.
        if(code == -3 || code == -1) {
            this.this$0.downloadErrorMessage = message;
        }

    }
}
