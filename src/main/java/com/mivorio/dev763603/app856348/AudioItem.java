/*
 * Describes a track by URL and type, with optional tag fields, and is parcelled so it can be
 * passed between components. The URL decides the source: an http or https prefix means remote, and
 * any other non-empty value on a FILE entry is an asset name. Two items are the same track when
 * type and URL match; the tags play no part. Parcelling writes ten strings and then the type name,
 * and reads them back in the same order.
 */
package com.mivorio.dev763603.app856348;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset shipped with the app, a file at a URL, or a live stream.
 */
public class AudioItem implements Parcelable {
    /** The kinds of entry named in the *_track_types arrays. */
    public enum TrackType {
        FILE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        /** "file", "live" or "feed"; anything else is a file. */
        static TrackType fromName(String name) {
            // equalsIgnoreCase lets Live and LIVE both match; a null name matches nothing and
            // gives FILE.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * Every caller of empty() gets this one shared instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title, description, url;
    public String composer, performer, orchestra;
    public String album, artist, details, year;
    public TrackType type;

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A file in the playlist's asset folder. */
    public boolean isAsset() {
        // A FILE entry named like intro.mp3 is an asset. A null or empty URL is neither asset,
        // remote nor cacheable.
        return type == TrackType.FILE && url != null && url.length() > 0 && !isRemote();
    }

    /** A file at a URL, which can be downloaded into the cache. */
    public boolean isCacheable() {
        // LIVE and FEED entries at http URLs are remote but never cacheable.
        return type == TrackType.FILE && isRemote();
    }

    public boolean matches(AudioItem other) {
        // A null URL never matches, not even its own item; sameTrack still treats an item as
        // matching itself through identity.
        return other != null && type == other.type && url != null && url.equals(other.url);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Identity covers two nulls; a null a with a non-null b is false.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match createFromParcel: url, title and description, then the seven tag
        // fields.
        for (String value : new String[] {url, title, description, composer, performer, orchestra, album, artist, details, year}) {
            out.writeString(value);
        }
        // type must not be null here, because name() is called on it.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // url, title and description are read in the order they were written; type is filled
            // in last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.composer = in.readString();
            item.performer = in.readString();
            item.orchestra = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.details = in.readString();
            item.year = in.readString();
            // Unlike fromName, valueOf needs the exact name that writeToParcel wrote.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
