/*
 * Reads playback_mode from the default shared preferences as a RepeatMode name, or STREAM when it
 * is unset; valueOf throws IllegalArgumentException for any other stored name.
 */
package com.mivorio.dev230101.app214458;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static RepeatMode getPlaybackMode(Context context) {
        return RepeatMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", RepeatMode.STREAM.name()));
    }
}
