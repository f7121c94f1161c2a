/*
 * A Downloader listener for one item that passes each finished download to
 * outer.onTrackDataLoaded.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583742461_5bbd889738_TrackDataListener
    implements Downloader.Listener
{

    Audioplayer_1583742461_5bbd889738_TrackDataListener(Audioplayer_1583742461_5bbd889738 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result)
    {
        outer.onTrackDataLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only no-network and download errors store their message on outer; errors with any other
        // code are dropped.
        if(code == Downloader.ERROR_NO_NETWORK || code == Downloader.ERROR_DOWNLOAD)
            outer.downloadErrorMessage = message;
    }

    final Audioplayer_1583742461_5bbd889738 outer;
    final AudioItem item;
}
