/*
 * Runnable that closes dialog 3, calls showCurrentTimeBlink and refreshList, and fills the owner's
 * track info fields from the item alone before showing dialog 2.
 */
package com.mivorio.dev763603.app856348;

final class Audio427047_ItemInfoFallback implements Runnable {
	final Audio427047 owner;
	final AudioItem item;

	Audio427047_ItemInfoFallback(final Audio427047 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.showCurrentTimeBlink();
		this.owner.refreshList();

		this.owner.trackInfoTitle = this.item.title;
		// Blank strings replace any tag values that an earlier item left in these fields.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
