/*
 * Downloader listener tied to one audio item. It keeps the message of some errors in the player's
 * downloadErrorMessage, and when the download finishes it hands the item and result to
 * onTrackDataLoaded.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583729164_3f5a1636be_TrackDataListener implements Downloader.Listener {

    final Audioplayer_1583729164_3f5a1636be audioplayer;
    final AudioItem item;

    Audioplayer_1583729164_3f5a1636be_TrackDataListener(Audioplayer_1583729164_3f5a1636be audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in downloadErrorMessage; every other code is dropped
        // here.
        if (code == Downloader.ERROR_NO_NETWORK || code == Downloader.ERROR_DOWNLOAD) {
            audioplayer.downloadErrorMessage = message;
        }
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        // The item captured at construction goes back with the result, so the player knows which
        // track the data belongs to.
        audioplayer.onTrackDataLoaded(item, result);
    }
}
