/*
 * Callback that copies a TrackInfo for one AudioItem into the owner's info fields, with title and
 * description from the item, then calls updateTrackInfo and replaces dialog 3 with dialog 2.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583751966_25d1527554_TrackInfoHandler implements TrackInfoCallback {
	private final Audioplayer_1583751966_25d1527554 owner;
	private final AudioItem item;

	Audioplayer_1583751966_25d1527554_TrackInfoHandler(final Audioplayer_1583751966_25d1527554 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.infoTitle = this.item.title;
		// A null info still shows the dialog, with artist, album and genre set to empty strings.
		if (info != null) {
			this.owner.infoArtist = info.artist;
			this.owner.infoAlbum = info.album;
			this.owner.infoGenre = info.genre;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
