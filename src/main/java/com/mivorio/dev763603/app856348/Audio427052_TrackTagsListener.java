/*
 * Shows track tags for one item: it closes dialog 3, stops the title blink, fills the owner's
 * track-info fields from the item and the tags, refreshes the playlist view and opens dialog 2.
 */
package com.mivorio.dev763603.app856348;

final class Audio427052_TrackTagsListener
    implements TrackInfoListener
{
    final Audio427052 owner;
    final AudioItem item;

    Audio427052_TrackTagsListener(Audio427052 owner_, AudioItem item_)
    {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year left blank.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.refreshPlaylistView();
        owner.showDialog(2);
    }
}
