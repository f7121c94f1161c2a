/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with artist, album, year and comment blanked, for when no fuller track data is used.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583423759_c20a9e679f_ResetTrackInfo implements
		Runnable {
	Audioplayer_1583423759_c20a9e679f_ResetTrackInfo(final Audioplayer_1583423759_c20a9e679f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	final Audioplayer_1583423759_c20a9e679f outer;
	final AudioItem item;
	@Override
	public final void run() {
		// dialog 3 is the loading dialog, dialog 2 shows the track info
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// The dialog is prepared before the fields are filled; updateTrackInfo then applies the
		// new values before showDialog.
		outer.prepareTrackInfoDialog();
		
		
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
