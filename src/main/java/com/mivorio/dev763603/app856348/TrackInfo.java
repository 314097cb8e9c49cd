package com.mivorio.dev763603.app856348;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    /**
     * Any field may be null; RemoteInfoLoader never sets description.
     */
    public String title, artist, album, year, description;
}
