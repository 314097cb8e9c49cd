/*
 * Runnable that closes dialog 3, calls stopBlinking and refreshPlaylistView, and fills the owner's
 * track fields from the item alone before showing dialog 2.
 */
package com.mivorio.dev763603.app856348;

final class Audio427050_ItemInfoFallback implements Runnable {
	final Audio427050 owner;
	final AudioItem item;

	Audio427050_ItemInfoFallback(final Audio427050 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.stopBlinking();
		this.owner.refreshPlaylistView();

		this.owner.trackTitle = this.item.title;
		// Blank strings replace any tag values that an earlier item left in these fields.
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
