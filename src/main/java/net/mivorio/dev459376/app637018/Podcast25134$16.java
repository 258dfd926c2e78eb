package net.mivorio.dev459376.app637018;

final class Podcast25134$16 implements TrackInfoListener {
    final Podcast25134 podcast;
    final AudioItem item;
    
    Podcast25134$16(Podcast25134 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        Podcast25134.access$4600(podcast);
        podcast.trackInfoTitle = item.title;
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
        Podcast25134.access$4300(podcast);
        podcast.showingTrackInfo = true;
        Podcast25134.access$4800(podcast);
        podcast.showDialog(2);
    }
}
