/*
 * Forwards a finished download for one AudioItem to the outer object's onTrackDataLoaded; on error
 * it stores the message in downloadErrorMessage only for the two codes tested, and other codes are
 * dropped.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583763991_83d5a47b2f_TrackDataListener implements Downloader.Listener {

    final Audioplayer_1583763991_83d5a47b2f outer;

    final AudioItem item;

    Audioplayer_1583763991_83d5a47b2f_TrackDataListener(
            Audioplayer_1583763991_83d5a47b2f outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        outer.onTrackDataLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Codes -3 and -1 keep the message for later display
        if (code == Downloader.ERROR_NO_NETWORK || code == Downloader.ERROR_DOWNLOAD) {
            outer.downloadErrorMessage = message;
        }
    }
}
