/*
 * Holds a screen's tracks as AudioItems plus an int order array that PlaylistBuilder fills from
 * parallel string entries, fetching RSS feeds over HTTP and putting each feed's episodes in place
 * of the feed entry. next() and previous() walk either that order (under SHUFFLE) or plain index
 * order, wrapping or stopping by the repeat mode, and move currentIndex, which is -1 when no track
 * is current. PlaylistLoader writes the whole state, including items, order and current index, to
 * a JSON file and rebuilds a Playlist from it. The builder and the loader can each be cancelled
 * from another thread through volatile fields.
 */
package com.mivorio.dev763603.app856348;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order and repeat rule. The entries it
 * was made from (files, titles, descriptions, trackTypes) are kept beside the expanded items.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the listener asked for another track; END_OF_TRACK: the player finished one. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * Nothing in this class locks on it; it is only handed out by getSyncObject().
     */
    private static final Object SYNC = new Object();

    public String id;
    public String type;
    public String assetFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The entries the builder received, with feeds still unexpanded; build() and fromJson() store
     * them as they are, so their length need not match size().
     */
    public String[] files, titles, descriptions, trackTypes;
    public String description, author, link, artworkUrl;

    /**
     * add() appends here and grows order by one slot holding the new item's index, so a fresh
     * playlist's order is 0, 1, 2 and so on.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private int[] order = new int[0];
    /**
     * -1 means no current track; setCurrentIndex() turns any index outside the items into -1.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** True when an entry of the arrays is a feed, which is expanded into its episodes at run time. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Walks only as far as the shorter array, and an empty file entry does not count as a
        // feed.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The lock shared by the code that swaps the playlists of the screens and the player. */
    public static Object getSyncObject() {
        return SYNC;
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only; a playlist with a null id is never the same as any other.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object, or a playlist with the same id and the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (this == other) {
            return true;
        }
        // The play order is not compared, so two shuffles of the same tracks still count as equal.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || size() != ((Playlist) other).size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored order even under SEQUENTIAL, where playOrder() ignores it.
        return other != null && Arrays.equals(order, other.order);
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        Random random = new Random();
        // Fisher-Yates pass: each slot from the end swaps with a random slot at or before it,
        // giving every permutation the same chance.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current track to the front by swapping it with slot 0, e.g. [2, 0, 1] with
        // current 1 becomes [1, 0, 2]; with currentIndex -1 nothing matches and the order stays as
        // shuffled.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    private int[] playOrder() {
        // Under SHUFFLE the stored array itself is returned, otherwise a new 0..size-1 sequence,
        // so the stored order survives switching modes back and forth.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** The track before the current one; the first stays, or the last follows it when repeating. */
    public void previous() {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            currentIndex = -1;
            return;
        }
        // With position 0 or -1 the else branch runs: e.g. three tracks in sequence at index 0
        // stay at 0 under OFF and go to 2 under either repeat mode.
        int position = positionOf(playOrder, currentIndex);
        if (position > 0) {
            currentIndex = playOrder[position - 1];
        } else {
            currentIndex = repeatMode != RepeatMode.OFF ? playOrder[playOrder.length - 1] : playOrder[0];
        }
    }

    /**
     * The track after the current one. At the end of a track ONE_TRACK plays it again; after the
     * last track ALL_TRACKS (and a manual step under ONE_TRACK) starts over, OFF leaves none.
     */
    public void next(AdvanceReason reason) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            currentIndex = -1;
            return;
        }
        // Under ONE_TRACK a finished track stays current so it plays again; a MANUAL step falls
        // through and moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.END_OF_TRACK && currentIndex != -1) {
            return;
        }
        // When nothing is current the position is -1, so position + 1 picks the first track of the
        // play order.
        int position = positionOf(playOrder, currentIndex);
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
        } else {
            // Past the last slot: e.g. three tracks in sequence at index 2 go to 0 when repeating
            // and to -1, no track, under OFF.
            currentIndex = repeatMode != RepeatMode.OFF ? playOrder[0] : -1;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The URL of a track, which is its key in the audio cache. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Uses AudioItem.matches, the same test isEqualTo applies, and returns the first match or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first item whose URL equals url exactly; -1 when none does.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    private void add(AudioItem item) {
        items.add(item);
        // Grows order to one slot per item; copyOf keeps the existing slots and the new last slot
        // gets the new item's index.
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    /**
     * Makes a playlist from parallel entries: files (asset names or URLs), titles, descriptions
     * and track types ("file", "live" or "feed"). build() fetches each feed and puts its episodes
     * in its place; another thread may cancel() it meanwhile.
     */
    public static class PlaylistBuilder {
        public String name;
        public String id;
        public String type;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files, titles, descriptions, trackTypes;
        public String description, author, link, artworkUrl;

        private volatile boolean running, finished, cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            // Takes the id from the runtime class name of the context, so each screen class gets
            // its own id; type stays null.
            id = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String type) {
            this.id = id;
            this.type = type;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return withEntries(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds the entries after the builder's current ones. */
        public PlaylistBuilder withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each array is joined separately, so they stay parallel only if every call passes
            // arrays of equal length.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            return this;
        }

        private static String[] concat(String[] first, String[] second) {
            // With nothing yet, the second array itself is kept, not a copy.
            if (first == null) {
                return second;
            }
            String[] all = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }

        /** The playlist, or null when a feed could not be read or the build was cancelled. */
        public Playlist build() {
            // Set for the whole build; the finally block clears it and marks the builder finished
            // even when null is returned or an exception escapes.
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.type = type;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                // titles, descriptions and trackTypes are indexed by the file's position, so each
                // must be at least as long as files; a null files array gives an empty playlist.
                for (int i = 0; files != null && i < files.length; i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.fromName(trackTypes[i]);
                    // Checked before each entry, so a cancel between feeds stops at the next one.
                    if (cancelled) {
                        return null;
                    }
                    if (trackType == AudioItem.TrackType.FEED) {
                        // One unreadable feed fails the whole build rather than being skipped.
                        if (!readFeed(files[i], playlist)) {
                            return null;
                        }
                    } else {
                        playlist.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                    }
                }
                // Copied only after the loop because readFeed() fills description, link, author
                // and artworkUrl from a feed's channel while they are still null.
                playlist.description = description;
                playlist.author = author;
                playlist.link = link;
                playlist.artworkUrl = artworkUrl;
                // currentIndex is still -1 here, so shuffle() leaves the random order as it is and
                // no track is pinned to the front.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                // A cancel that arrives after the last entry still discards the finished playlist.
                return cancelled ? null : playlist;
            } finally {
                running = false;
                finished = true;
            }
        }

        /** Adds an item per RSS item with an enclosure: its URL, title and description. */
        private boolean readFeed(String url, Playlist playlist) {
            try {
                // Kept in the volatile field so cancel() on another thread can disconnect it while
                // the read below blocks.
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Covers a cancel that ran before the connection was stored, when cancel() could
                // not reach it.
                if (cancelled) {
                    return false;
                }
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the pull parser detect the encoding from the stream.
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    String text = "";
                    // A cancel ends the loop before the next event is handled.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            // Every start tag clears text, so an element with no text, such as an
                            // empty description, yields an empty string rather than the previous
                            // element's text.
                            text = "";
                        }
                        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                            episode = new AudioItem("", "", "", AudioItem.TrackType.FILE);
                        } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag) && episode != null) {
                            episode.url = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.TEXT) {
                            // Only the last text node before an end tag is kept, trimmed.
                            text = parser.getText().trim();
                        } else if (event == XmlPullParser.END_TAG && episode == null) {
                            if ("description".equals(tag) && description == null) {
                                description = text;
                            } else if ("link".equals(tag) && link == null) {
                                link = text;
                            } else if ("author".equals(tag) && author == null) {
                                author = text;
                            } else if ("url".equals(tag) && artworkUrl == null) {
                                artworkUrl = text;
                            }
                        } else if (event == XmlPullParser.END_TAG) {
                            if ("title".equals(tag)) {
                                episode.title = text;
                            } else if ("description".equals(tag)) {
                                episode.description = text;
                            } else if ("item".equals(tag)) {
                                // Episodes without an enclosure URL are dropped; every added
                                // episode has type FILE.
                                if (episode.url != null && episode.url.length() > 0) {
                                    playlist.add(episode);
                                }
                                episode = null;
                            }
                        }
                    }
                }
                // false after a cancel, so build() returns null and the partial episodes are not
                // kept.
                return !cancelled;
            } catch (IOException | XmlPullParserException e) {
                // A cancel disconnects the stream mid-read, so the resulting error is expected and
                // not printed.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return false;
            } finally {
                connection.disconnect();
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isFinished() {
            return finished;
        }

        /** Stops a build running on another thread, breaking off a feed that is being read. */
        public void cancel() {
            cancelled = true;
            // Read once into a local so the field cannot change between the null check and
            // disconnect().
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
     * Setting state to CANCELLED stops the work.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Public so other threads can set CANCELLED; moveTo() then refuses every later change.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Refuses every move once state is CANCELLED, so load() and save() stop at their next
         * moveTo() and no later state replaces a cancel made before that call.
         */
        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            // getFileStreamPath resolves the name in the app's private files directory.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks and checks for a cancel after each one.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns without parsing and leaves state at CANCELLED and the
                // earlier playlist in place.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                moveTo(LoaderState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load(Context, String). */
        public Playlist load(Context context) {
            // context is not used; this returns the playlist from the last successful load() or
            // from the constructor, else null.
            return playlist;
        }

        /** Writes the playlist with the time now; a cancelled save leaves the old file. */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.SAVING)) {
                return;
            }
            File target = context.getFileStreamPath(filename);
            // Writes beside the target first so the old file stays whole until renameTo() puts the
            // new one in its place.
            File temporary = new File(target.getPath() + ".tmp");
            try {
                // The timestamp field is updated before writing, even if the save later fails or
                // is cancelled.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist).put("timestamp", timestamp);
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // A cancel that lands during writing is noticed here, before the rename, and
                // leaves the old file.
                if (isCancelled() || !temporary.renameTo(target)) {
                    temporary.delete();
                    if (!isCancelled()) {
                        throw new IOException("Unable to write " + target);
                    }
                    return;
                }
                moveTo(LoaderState.SAVED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private static JSONArray array(String[] values) {
            // org.json drops a key whose value is null, so a null array is simply absent and
            // strings() reads it back as null.
            return values != null ? new JSONArray(Arrays.asList(values)) : null;
        }

        private static String[] strings(JSONObject json, String name) throws JSONException {
            JSONArray array = json.optJSONArray(name);
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Null item fields are left out the same way and read back with optString(...,
                // null).
                items.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                        .put("type", item.type.name()).put("composer", item.composer).put("performer", item.performer)
                        .put("orchestra", item.orchestra).put("album", item.album).put("artist", item.artist)
                        .put("details", item.details).put("year", item.year));
            }
            JSONArray order = new JSONArray();
            // The stored order is saved whatever the shuffle mode, so it survives a round trip.
            for (int index : playlist.order) {
                order.put(index);
            }
            return new JSONObject().put("id", playlist.id).put("type", playlist.type).put("assetFolder", playlist.assetFolder)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("playbackState", playlist.playbackState.name()).put("currentIndex", playlist.currentIndex)
                    .put("files", array(playlist.files)).put("titles", array(playlist.titles))
                    .put("descriptions", array(playlist.descriptions)).put("trackTypes", array(playlist.trackTypes))
                    .put("description", playlist.description).put("author", playlist.author).put("link", playlist.link)
                    .put("artworkUrl", playlist.artworkUrl).put("items", items).put("order", order);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.type = json.optString("type", null);
            playlist.assetFolder = json.optString("assetFolder", null);
            // valueOf() throws IllegalArgumentException for an unknown name, which load() turns
            // into an IOException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            playlist.files = strings(json, "files");
            playlist.titles = strings(json, "titles");
            playlist.descriptions = strings(json, "descriptions");
            playlist.trackTypes = strings(json, "trackTypes");
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.link = json.optString("link", null);
            playlist.artworkUrl = json.optString("artworkUrl", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject record = items.getJSONObject(i);
                // url and type are required and throw JSONException when missing; the other fields
                // fall back to null.
                AudioItem item = new AudioItem(record.getString("url"), record.optString("title", null),
                        record.optString("description", null), AudioItem.TrackType.valueOf(record.getString("type")));
                item.composer = record.optString("composer", null);
                item.performer = record.optString("performer", null);
                item.orchestra = record.optString("orchestra", null);
                item.album = record.optString("album", null);
                item.artist = record.optString("artist", null);
                item.details = record.optString("details", null);
                item.year = record.optString("year", null);
                // add() rebuilds an identity order; the saved order overwrites it next.
                playlist.add(item);
            }
            JSONArray order = json.getJSONArray("order");
            // Copies only as many entries as both arrays have, so extra saved entries are ignored
            // and missing ones keep their identity values.
            for (int i = 0; i < order.length() && i < playlist.order.length; i++) {
                playlist.order[i] = order.getInt(i);
            }
            // Goes through setCurrentIndex, so e.g. a saved index 5 with three items becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
