/*
 * Pairs one MediaPlayer with a seekable flag fixed at construction; supports() answers from that
 * flag alone.
 */
package com.mivorio.dev230101.app214458;

import android.media.MediaPlayer;

/**
 * Wraps the MediaPlayer of one source and tells which features that source allows: a live stream
 * cannot seek.
 */
final class PlayerAdapter {

    enum Feature {
        SEEK_TO
    }

    final MediaPlayer mediaPlayer;
    private final boolean seekable;

    PlayerAdapter(MediaPlayer mediaPlayer, boolean seekable) {
        this.mediaPlayer = mediaPlayer;
        this.seekable = seekable;
    }

    boolean supports(Feature feature) {
        return feature == Feature.SEEK_TO && seekable;
    }

    /**
     * Seeks without checking supports(SEEK_TO); callers check it first.
     */
    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }
}
