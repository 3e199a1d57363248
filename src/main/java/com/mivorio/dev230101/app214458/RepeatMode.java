/*
 * One constant, STREAM, which PodcastPreferences falls back to when nothing is stored.
 */
package com.mivorio.dev230101.app214458;

/**
 * How the player takes a remote sound.
 */
enum RepeatMode {
    STREAM
}
