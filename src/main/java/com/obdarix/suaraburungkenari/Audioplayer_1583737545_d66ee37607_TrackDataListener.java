/*
 * Keeps the AudioItem it was created for, so a finished download reaches onTrackDataLoaded paired
 * with that item. Errors only touch the activity's downloadErrorMessage.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583737545_d66ee37607_TrackDataListener implements Downloader.Listener {
    final AudioItem item;
    final Audioplayer_1583737545_d66ee37607 outer;

    Audioplayer_1583737545_d66ee37607_TrackDataListener(Audioplayer_1583737545_d66ee37607 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        // The result is not checked here: a DownloadResult whose path is null is forwarded
        // unchanged.
        this.outer.onTrackDataLoaded(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in downloadErrorMessage. Other codes leave the
        // previous message unchanged.
        if(code == Downloader.ERROR_NO_NETWORK || code == Downloader.ERROR_DOWNLOAD) {
            this.outer.downloadErrorMessage = message;
        }

    }
}
