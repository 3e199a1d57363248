/*
 * One callback per status change, keyed by the item's URI.
 */
package com.mivorio.dev230101.app214458;

/**
 * Told of every status change of an AudioCacheMap item.
 */
interface StatusListener
{
    void onStatusChanged(String uri, CacheItem.Status status);
}
