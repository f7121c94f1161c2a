package com.obdarix.suaraburungkenari;

final class Audioplayer_1583751966_25d1527554_TrackDataListener implements Downloader.Listener {
	private final Audioplayer_1583751966_25d1527554 owner;
	private final AudioItem item;

	Audioplayer_1583751966_25d1527554_TrackDataListener(final Audioplayer_1583751966_25d1527554 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Passes the result on together with the item this listener was created for.
	 */
	@Override
	public final void onDownloadFinished(final DownloadResult result) {
		this.owner.onTrackDataLoaded(item, result);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Only codes -3 and -1 record the message on the owner; any other error code is
		// ignored here.
		if (errorCode == Downloader.ERROR_NO_NETWORK || errorCode == Downloader.ERROR_DOWNLOAD) {
			this.owner.downloadErrorMessage = message;
		}
	}
}
