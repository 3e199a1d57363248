/*
 * Immutable figures parsed by ShoutcastStatsTask, with one shared all-zero instance standing for
 * no stats.
 */
package com.mivorio.dev230101.app214458;

/**
 * The figures of a Shoutcast server's 7.html line. A streamStatus of 0 means the stream is offline.
 */
public class ShoutcastStatus {
    /**
     * Every figure is 0, so streamStatus reads as offline. Compare against empty() by identity: a
     * status built elsewhere with the same figures is a different object.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Private with a getter, unlike the public int fields; parse passes the seventh field in as it
     * is.
     */
    private final String songTitle;

    ShoutcastStatus(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                    int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one shared instance meaning "no stats"; callers compare by identity.
     */
    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
