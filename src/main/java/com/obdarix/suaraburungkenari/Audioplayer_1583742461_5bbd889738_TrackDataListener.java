package com.obdarix.suaraburungkenari;

/**
 * Forwards a finished download, together with its item, to the outer activity.
 */
final class Audioplayer_1583742461_5bbd889738_TrackDataListener
    implements Downloader.Listener
{

    Audioplayer_1583742461_5bbd889738_TrackDataListener(Audioplayer_1583742461_5bbd889738 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        outer.onTrackDataLoaded(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 store the message; other codes are ignored.
        if(i == -3 || i == -1)
            outer.downloadErrorMessage = s;
    }

    final Audioplayer_1583742461_5bbd889738 outer;
    final AudioItem item;
}
