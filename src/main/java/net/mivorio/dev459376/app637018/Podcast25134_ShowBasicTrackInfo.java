/*
 * Shows track info built from the item alone: it removes dialog 3, clears infoTask and
 * pendingTrack, fills title and description from the item, resets the scroll and shows dialog 2.
 */
package net.mivorio.dev459376.app637018;

final class Podcast25134_ShowBasicTrackInfo implements Runnable {
    final Podcast25134 podcast;
    final AudioItem item;
    
    Podcast25134_ShowBasicTrackInfo(Podcast25134 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.pendingTrack = null;
        podcast.trackInfoTitle = item.title;
        // These are blanked rather than left alone, so no earlier track's values remain.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
