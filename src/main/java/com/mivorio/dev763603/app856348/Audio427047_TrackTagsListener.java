/*
 * Receives tags for one item and shows them in dialog 2 after closing dialog 3, taking title and
 * description from the item and artist, album and year from the tags.
 */
package com.mivorio.dev763603.app856348;

final class Audio427047_TrackTagsListener implements TrackInfoListener {
	final Audio427047 owner;
	final AudioItem item;

	Audio427047_TrackTagsListener(final Audio427047 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.showCurrentTimeBlink();

		this.owner.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year blank, and the shoutcast field is cleared
		// either way.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.showingTrackInfo = true;
		this.owner.refreshList();
		this.owner.showDialog(2);
	}
}
