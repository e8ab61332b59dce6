package com.mivorio.dev516441.app746245;

import android.content.Context;

/** Playback preferences shared by the screens. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The playback mode. Tracks are always streamed, so this is STREAM. */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
