package net.mivorio.dev459376.app637018;

final class Podcast25134$17 implements Runnable {
    final Podcast25134 podcast;
    final AudioItem item;
    
    Podcast25134$17(Podcast25134 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast25134.access$4600(podcast);
        Podcast25134.access$4800(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast25134.access$4300(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
