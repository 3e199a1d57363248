/*
 * A single callback that takes a sound's read tags, or null.
 */
package com.mivorio.dev230101.app214458;

/**
 * Receives the title, album, artist and year read from a sound, or null when they could not be
 * read.
 */
public interface TrackTagListener {
    void onTagsLoaded(AudioItem tags);
}
