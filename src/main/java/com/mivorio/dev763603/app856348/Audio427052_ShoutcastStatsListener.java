/*
 * Handles the result of a stats lookup for one audio item. A successful load passes the stats and
 * the item to the owner's showTrackInfo. Errors go to the switch below, which changes nothing for
 * most codes.
 */
package com.mivorio.dev763603.app856348;

final class Audio427052_ShoutcastStatsListener
    implements UrlInfoLoader.FileLoadListener
{
    final Audio427052 owner;
    final AudioItem item;

    Audio427052_ShoutcastStatsListener(Audio427052 owner_, AudioItem item_)
    {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void onLoaded(ShoutcastStats shoutcastStats)
    {
        owner.showTrackInfo(item, shoutcastStats);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        switch (errorCode)
        {
        default:
            return;

        // Only codes -3 and -1 record the URL in lastBadUrl; other errors are ignored.
        case -3:
        case -1:
            owner.lastBadUrl = url;
            break;
        }
    }
}
