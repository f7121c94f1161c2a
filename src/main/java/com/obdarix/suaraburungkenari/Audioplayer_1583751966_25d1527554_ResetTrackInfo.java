/*
 * Runnable that resets the owner's track info to the item's title and description, blanks artist,
 * album, genre and comment, and replaces dialog 3 with dialog 2.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583751966_25d1527554_ResetTrackInfo implements Runnable {
	private final Audioplayer_1583751966_25d1527554 owner;
	private final AudioItem item;

	Audioplayer_1583751966_25d1527554_ResetTrackInfo(final Audioplayer_1583751966_25d1527554 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.prepareTrackInfoDialog();
		// The fields are set after clearTrackInfo and before updateTrackInfo, so the update sees
		// only these values.
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
