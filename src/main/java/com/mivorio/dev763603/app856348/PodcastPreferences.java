/*
 * Reads the player type named in the private "PodcastPreferences" store, or STREAM when none is
 * stored; a stored name that is not a constant makes valueOf throw.
 */
package com.mivorio.dev763603.app856348;

import android.content.Context;

/**
 * The listener's player settings.
 */
public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
