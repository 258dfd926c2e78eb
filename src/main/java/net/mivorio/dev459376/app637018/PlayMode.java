package net.mivorio.dev459376.app637018;

/**
 * How a podcast episode that is not in the cache starts: streamed at once, or downloaded first and
 * played when the download completes. Its names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
