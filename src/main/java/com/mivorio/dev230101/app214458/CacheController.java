package com.mivorio.dev230101.app214458;

/**
 * Implemented by AudioCacheService, the object that controls the audio cache.
 */
interface CacheController
{
}
