/*
 * A mutable, Serializable record of one cache entry: its URI in fileName, whether it is cached,
 * its Status and download progress, and a temporary path. The fixed serialVersionUID lets stored
 * items still be read back after compatible field changes.
 */
package com.mivorio.dev230101.app214458;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. Like the rest of the cache code, fileName is the URI the item is
 * kept under, so getCachePath(fileName) gives the path of its cached file.
 */
public final class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The download states set by AudioCacheService and the playback states set by the activity.
     */
    public enum Status
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }


    String fileName;
    boolean cached;
    Status status = Status.NONE;
    int progress;
    /**
     * Starts as an empty string, not null, until a path is set.
     */
    String tempPath = "";

    CacheItem(String _fileName)
    {
        fileName = _fileName;
    }

    /**
     * A new unflagged item with no URI, returned where there is no item to give.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
