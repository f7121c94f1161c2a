/*
 * Downloader listener tied to one AudioItem: a finished download is passed with that item to the
 * outer activity's onTrackDataLoaded, and only certain errors are recorded.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583423759_c20a9e679f_TrackDataListener implements
		Downloader.Listener {
	Audioplayer_1583423759_c20a9e679f_TrackDataListener(final Audioplayer_1583423759_c20a9e679f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	final Audioplayer_1583423759_c20a9e679f outer;
	final AudioItem item;
	@Override
	public final void onDownloadFinished(DownloadResult trackData) {
		outer.onTrackDataLoaded(item, trackData);
	}
	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 record the message. Other codes are ignored.
		if (errorCode == Downloader.ERROR_NO_NETWORK || errorCode == Downloader.ERROR_DOWNLOAD)
		{
			// Only the latest such message is kept; nothing is shown to the user here.
			outer.downloadErrorMessage = message;
		}
	}
}
