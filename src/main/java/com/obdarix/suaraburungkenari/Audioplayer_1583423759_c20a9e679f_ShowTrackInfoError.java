/*
 * Runnable that closes the loading dialog and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.obdarix.suaraburungkenari;

import android.widget.Toast;

final class Audioplayer_1583423759_c20a9e679f_ShowTrackInfoError implements
	Runnable {
	Audioplayer_1583423759_c20a9e679f_ShowTrackInfoError(
			final Audioplayer_1583423759_c20a9e679f outer) {
		this.outer = outer;
	}
	final Audioplayer_1583423759_c20a9e679f outer;
		@Override
		public final void run() {
			// dialog 3 is the loading dialog
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}}
