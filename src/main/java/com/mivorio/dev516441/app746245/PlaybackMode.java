package com.mivorio.dev516441.app746245;

/** How the screens play their tracks. Streaming is the only mode. */
public enum PlaybackMode {
    STREAM
}
