/*
 * Fills the podcast's track-info fields from one item plus the metadata it receives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item itself, and
 * shoutcast is always blank.
 */
package net.mivorio.dev459376.app637018;

final class Podcast25134_TrackInfoListener implements MetadataListener {
    final Podcast25134 podcast;
    final AudioItem item;
    
    Podcast25134_TrackInfoListener(Podcast25134 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(StreamMetadata info) {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track never carry
        // over.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrack = null;
        podcast.showDialog(2);
    }
}
