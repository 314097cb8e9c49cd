/*
 * Receives tags for one item and shows them in dialog 2 after closing dialog 3, taking title and
 * description from the item and artist, album and year from the tags.
 */
package com.mivorio.dev763603.app856348;

final class Audio427050_TrackTagsListener implements TrackInfoListener {
	final Audio427050 owner;
	final AudioItem item;

	Audio427050_TrackTagsListener(final Audio427050 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.stopBlinking();

		this.owner.trackTitle = this.item.title;
		// A null result leaves artist, album and year blank, and the shoutcast field is cleared
		// either way.
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;

		this.owner.showingTrackInfo = true;
		this.owner.refreshPlaylistView();
		this.owner.showDialog(2);
	}
}
