/*
 * Null-tolerant equality helper; Playlist.isSamePlaylist uses it to compare ids.
 */
package com.mivorio.dev230101.app214458;

public final class ObjectUtil {

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
