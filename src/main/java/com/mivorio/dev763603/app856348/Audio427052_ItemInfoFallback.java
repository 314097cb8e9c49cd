/*
 * A Runnable that closes dialog 3, stops the title blink and refreshes the playlist view. It then
 * fills the owner's track-info fields from the item's title and description only, blanks the other
 * fields, and opens dialog 2.
 */
package com.mivorio.dev763603.app856348;

final class Audio427052_ItemInfoFallback
    implements Runnable
{
    final Audio427052 owner;
    final AudioItem item;

    Audio427052_ItemInfoFallback(Audio427052 owner_, AudioItem item_)
    {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.refreshPlaylistView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
