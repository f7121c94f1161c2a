/*
 * Track-info callback for one selected item: it replaces the loading dialog with the track-info
 * dialog, filling the title and description from the item and artist, album and year from the
 * callback result.
 */
package com.obdarix.suaraburungkenari;

final class Audioplayer_1583423759_c20a9e679f_TrackInfoHandler
		implements TrackInfoCallback {
	Audioplayer_1583423759_c20a9e679f_TrackInfoHandler(final Audioplayer_1583423759_c20a9e679f outer,
			AudioItem itemSelected) {
		this.outer = outer;
		this.item = itemSelected;
	}
	final Audioplayer_1583423759_c20a9e679f outer;
	final AudioItem item;
	
				@Override
				public final void onTrackInfo(TrackInfo trackInfo) {
					// dialog 3 is the loading dialog, dialog 2 shows the track info
					outer.removeDialog(3);
					outer.clearTrackInfo();
					outer.infoTitle = item.title;
					// A null result still opens the dialog, with those three fields set to empty
					// strings instead of left from an earlier track.
					if (trackInfo != null) {
						outer.infoArtist = trackInfo.artist;
						outer.infoAlbum = trackInfo.album;
						outer.infoYear = trackInfo.year;
					}
					else {
						outer.infoArtist = "";
						outer.infoAlbum = "";
						outer.infoYear = "";
					}
					outer.infoComment = "";
					outer.infoDescription = item.description;
					// Here the fields are applied before prepareTrackInfoDialog runs, the reverse
					// of the order in ResetTrackInfo.
					outer.updateTrackInfo();
					outer.showingTrackInfo = true;
					outer.prepareTrackInfoDialog();
					outer.showDialog(2);
				}};
