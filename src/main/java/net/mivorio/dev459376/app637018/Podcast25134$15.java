package net.mivorio.dev459376.app637018;

final class Podcast25134$15 implements MetadataListener {
    final Podcast25134 podcast;
    final AudioItem item;
    
    Podcast25134$15(Podcast25134 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    public final void onError(String error, int codeCategory) {
        switch (codeCategory) {
            case -3:
            case -1:
                podcast.lastBadHtml = error;
                break;
            default:
                break;
        }
    }
    
    @Override
    public final void onMetadata(StreamMetadata details) {
        podcast.fetchTrackInfo(item, details);
    }
}
