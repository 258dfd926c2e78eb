/*
 * Receives stream metadata for one item and passes it with that item to podcast.showTrackInfo;
 * some errors have their text stored on the podcast.
 */
package net.mivorio.dev459376.app637018;

final class Podcast25134_StreamInfoListener implements MetadataListener {
    final Podcast25134 podcast;
    final AudioItem item;
    
    Podcast25134_StreamInfoListener(Podcast25134 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    public final void onError(String error, int codeCategory) {
        switch (codeCategory) {
            // Only categories -3 and -1 keep their error text in lastBadHtml; any other category
            // is ignored.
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
        podcast.showTrackInfo(item, details);
    }
}
