/*
 * Saves the download cache's entry map in a background worker. It writes the serialized map into a
 * private app file under the name in the request. It then reports SAVED, CANCELLED or ERROR by
 * broadcast, each carrying that file name. AudioCacheLoader reads the same file back.
 */
package net.mivorio.dev459376.app637018;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/** Writes the cache map it is given into the app's files under the given name. */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "net.mivorio.dev459376.app637018.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev459376.app637018.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev459376.app637018.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.IntentExtras_FILENAME);
        // The map arrives parcelled, rebuilt by AudioCacheMap's CREATOR.
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.IntentExtras_AUDIO_CACHE);
        // A request missing either extra is cancelled; the broadcast may then carry a null name.
        if (filename == null || cache == null) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            // Only the entry map is written, so the file holds the plain HashMap that the loader
            // casts back.
            out.writeObject(cache.items);
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException e) {
            // A write failure is logged and reported as ERROR; an earlier SAVED is not sent.
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.IntentExtras_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
