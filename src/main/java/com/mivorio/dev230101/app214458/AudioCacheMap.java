/*
 * Keeps an index of cached downloads: one CacheItem per URI (status, cached flag, progress, temp
 * path) in an access-ordered LinkedHashMap bounded by capacity. All item access goes through
 * methods synchronized on the map, and AudioCacheSaver holds the same monitor while serializing,
 * so setters and saving never interleave. Setters create missing items and may then evict the
 * least recently used ones, deleting their files under the external cache folder. A cache path is
 * derived from the URI alone, so every map computes the same file for a URI.
 */
package com.mivorio.dev230101.app214458;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, by URI, least recently used first. Adding an item past the capacity
 * evicts the least recently used one and deletes its cached file. Saved and loaded with Java
 * serialization; the listeners are not saved.
 */
public final class AudioCacheMap implements Serializable
{
    /**
     * Saved files only load back while this value and the serialized fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    interface FileDeleteListener
    {
        void onFileDeleted(String uri, String path, boolean success);
    }


    /**
     * Placeholder for "no map"; AudioCacheService replaces it with a real map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);


    /**
     * Both listeners are transient, so a map read from a file has them null until they are set
     * again; setStatus and evict check for null.
     */
    transient StatusListener statusListener;
    transient FileDeleteListener fileDeleteListener;

    /**
     * The largest number of items kept; evict compares the size against it after each insertion.
     */
    private final int capacity;

    /**
     * In access order, so iteration starts with the least recently used item.
     */
    private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int _capacity, FileDeleteListener _fileDeleteListener)
    {
        super();
        capacity = _capacity;
        fileDeleteListener = _fileDeleteListener;
    }

    public synchronized boolean hasItem(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * Returns CacheItem.empty() for a URI the map does not hold.
     */
    public synchronized CacheItem getCacheItem(String uri)
    {
        // On an access-ordered map, get counts as a use. Plain reads through getStatus, isCached
        // or getTempPath therefore also move the URI to the most recently used end.
        final CacheItem item = items.get(uri);
        // The empty item is returned instead of null so callers can read its fields directly; it
        // is never added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri)
    {
        return getCacheItem(uri).status;
    }

    /**
     * True when the item is flagged as cached; whether its file still exists is not checked.
     */
    public synchronized boolean isCached(String uri)
    {
        return getCacheItem(uri).cached;
    }

    /**
     * The setters add the item when the map does not hold it yet. A status that differs from the
     * item's current one is reported to statusListener.
     */
    public synchronized void setStatus(String uri, CacheItem.Status status)
    {
        final CacheItem item = getOrAdd(uri);

        if(item.status != status)
        {
            item.status = status;

            if(statusListener != null)
            {
                // The listener runs while this map's lock is held.
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setFlag(String uri, boolean cached)
    {
        getOrAdd(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress)
    {
        getOrAdd(uri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status)
    {
        // Progress is stored before the status change is reported, so a listener that reads the
        // item sees the new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Returns "" when no temp path was set.
     */
    public synchronized String getTempPath(String uri)
    {
        return getCacheItem(uri).tempPath;
    }

    public synchronized void setTempPath(String uri, String path)
    {
        getOrAdd(uri).tempPath = path;
    }

    /**
     * A new path beside the cache path, made unique by the current time. No file is created.
     */
    public String createTempPath(String uri)
    {
        // The result has the form "<cache path>.<milliseconds>.tmp". The method reads no map
        // state, so it takes no lock.
        return getCachePath(uri) + "." + System.currentTimeMillis() + ".tmp";
    }

    /**
     * The file name is a name-based UUID of the URI, so every map gives a URI the same path.
     */
    public String getCachePath(String uri)
    {
        // nameUUIDFromBytes gives an MD5-based UUID, so the same URI always yields the same
        // 36-character file name.
        return new File(getCacheDirectory(), UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString()).getAbsolutePath();
    }

    /**
     * The app's cache folder on external storage. It may not exist yet; downloads create it.
     */
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev230101.app214458/cache/audio").getAbsolutePath();
    }

    /**
     * Puts the items of other into this map, in other's order. Other is the map that was in use
     * until now, so its item wins where both hold a URI. Items past the capacity are evicted.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        final Map<String,CacheItem> otherItems;

        synchronized(other)
        {
            // Other's items are copied under other's lock, and that lock is released before this
            // one is taken, so the two maps are never locked together.
            otherItems = new LinkedHashMap<>(other.items);
        }

        synchronized(this)
        {
            for(Map.Entry<String,CacheItem> entry : otherItems.entrySet())
            {
                // The CacheItem instances are shared, not copied. Putting an existing key replaces
                // its value and moves it to the most recent end, so other's ordering ends up on
                // top here.
                items.put(entry.getKey(), entry.getValue());
                // Example with capacity 2: this map holds A, and B and C are merged. After B the
                // size is 2; after C it is 3, so A, the least recently used, is evicted.
                evict();
            }
        }
    }

    private CacheItem getOrAdd(String uri)
    {
        // get also updates the access order, so an existing item becomes the most recently used.
        CacheItem item = items.get(uri);

        if(item == null)
        {
            item = new CacheItem(uri);
            items.put(uri, item);
            evict();
        }

        return item;
    }

    /**
     * Removes least recently used items until the map fits its capacity. An evicted item's file is
     * deleted, and the result reported to fileDeleteListener, when the file exists.
     */
    private void evict()
    {
        final Iterator<Map.Entry<String,CacheItem>> iterator = items.entrySet().iterator();

        // The iterator starts at the least recently used entry. Removing through it keeps it
        // valid, which a plain items.remove during the loop would not.
        while(items.size() > capacity && iterator.hasNext())
        {
            final String uri = iterator.next().getKey();
            iterator.remove();

            final File file = new File(getCachePath(uri));

            // An item whose file was never downloaded is dropped without a listener call.
            if(file.exists())
            {
                final boolean success = file.delete();

                if(fileDeleteListener != null)
                {
                    fileDeleteListener.onFileDeleted(uri, file.getAbsolutePath(), success);
                }
            }
        }
    }
}
