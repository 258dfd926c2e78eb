package net.mivorio.dev459376.app637018;

/** What a track-info lookup found: a Shoutcast server's figures, or a file's tags. */
final class StreamMetadata {
    private static final StreamMetadata NONE = new StreamMetadata();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    static StreamMetadata none() {
        return NONE;
    }

    String getTitle() {
        return title;
    }
}
