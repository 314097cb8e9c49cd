package com.mivorio.dev763603.app856348;

/**
 * The figures of a SHOUTcast v1 server's /7.html status page.
 */
public class ShoutcastStats {
    /**
     * Shared by every caller of empty(); its fields are public, so a write to it shows up
     * everywhere.
     */
    private static final ShoutcastStats EMPTY = new ShoutcastStats();

    public int currentListeners, serverStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
    private String title = "";

    /** The one shared "no stats" instance. */
    public static ShoutcastStats empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle";
     * the song title may hold commas. Null when the page is not in that form.
     */
    static ShoutcastStats parse(String page) {
        // Tags are stripped and the split is capped at 7, so commas in the title stay in it:
        // "<body>3,1,10,50,2,128,Artist, Song</body>" gives title "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Exactly six fields is accepted and leaves the title empty.
        if (fields.length < 6) {
            return null;
        }
        ShoutcastStats stats = new ShoutcastStats();
        try {
            // Any count that isn't an integer rejects the whole page.
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.serverStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.title = fields.length > 6 ? fields[6].trim() : "";
        return stats;
    }
}
