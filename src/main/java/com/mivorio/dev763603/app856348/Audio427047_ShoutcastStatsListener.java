/*
 * Passes loaded stream stats with its item to the owner's showTrackInfo. On an error it records
 * the URL as the owner's lastBadUrl, but only for response codes -3 and -1, and ignores other
 * codes.
 */
package com.mivorio.dev763603.app856348;

final class Audio427047_ShoutcastStatsListener implements UrlInfoLoader.FileLoadListener {
	final Audio427047 owner;
	final AudioItem item;

	Audio427047_ShoutcastStatsListener(final Audio427047 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final ShoutcastStats shoutcastStats) {
		this.owner.showTrackInfo(this.item, shoutcastStats);
	}

	@Override
	public final void onError(final String iceUrl, final int responseCode) {
		if ((responseCode == -3) ||
				(responseCode == -1)) {
			this.owner.lastBadUrl = iceUrl;
		}
	}
}
