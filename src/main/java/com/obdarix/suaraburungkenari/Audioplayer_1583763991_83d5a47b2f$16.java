package com.obdarix.suaraburungkenari;

/**
 * Download callback bound to one AudioItem; the finished result goes back to the outer player
 * together with that item.
 */
final class Audioplayer_1583763991_83d5a47b2f$16 implements Downloader.Listener {

    final Audioplayer_1583763991_83d5a47b2f outer;

    final AudioItem item;

    Audioplayer_1583763991_83d5a47b2f$16(
            Audioplayer_1583763991_83d5a47b2f outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audioplayer_1583763991_83d5a47b2f.access$3300(outer, item, result);
    }

    @Override
    public final void onStatus(String message, int action) {
        // Codes -3 and -1 keep the message for later display
        if (action == -3 || action == -1) {
            outer.downloadErrorMessage = message;
        }
    }
}
