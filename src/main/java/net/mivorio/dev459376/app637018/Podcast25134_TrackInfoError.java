/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, leaving
 * infoTask and pendingTrack as they were.
 */
package net.mivorio.dev459376.app637018;

import android.widget.Toast;

final class Podcast25134_TrackInfoError implements Runnable {
    final Podcast25134 podcast;
    
    Podcast25134_TrackInfoError(Podcast25134 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
