/*
 * Runnable that closes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev763603.app856348;

import android.widget.Toast;

final class Audio427047_TrackInfoFailure implements Runnable {
	final Audio427047 owner;

	Audio427047_TrackInfoFailure(final Audio427047 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
