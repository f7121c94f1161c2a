/*
 * Runnable that closes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string, setting no track info fields.
 */
package com.obdarix.suaraburungkenari;

import android.widget.Toast;

final class Audioplayer_1583751966_25d1527554_ShowTrackInfoError implements Runnable {
	private final Audioplayer_1583751966_25d1527554 owner;

	Audioplayer_1583751966_25d1527554_ShowTrackInfoError(final Audioplayer_1583751966_25d1527554 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
