package com.cyvodor.olamide;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the podcast settings from the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYBACK_MODE = "podcast_playback_mode";

    private PodcastPreferences() {
    }

    /**
     * The stored mode name, or STREAM when none or an unknown name is stored.
     */
    public static PodcastPlaybackMode getPlaybackMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = preferences.getString(PLAYBACK_MODE, null);
        if (name != null) {
            try {
                return PodcastPlaybackMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Falls through to the default.
            }
        }
        return PodcastPlaybackMode.STREAM;
    }
}
