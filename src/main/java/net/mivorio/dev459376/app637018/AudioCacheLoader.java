/*
 * Loads the download cache's map in the background and reports the outcome through one of three
 * broadcasts. Each broadcast carries the file name it was asked for. A missing file gives an empty
 * map reported as LOADED, while a file that cannot be read gives ERROR.
 */
package net.mivorio.dev459376.app637018;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/** Reads the cache map from the app's files under the given name; a missing file gives an empty map. */
public class AudioCacheLoader extends IntentService {

    /**
     * Receivers tell the outcomes apart by these actions alone; the result map rides only on
     * LOADED.
     */
    private static final String BROADCAST_LOADED = "net.mivorio.dev459376.app637018.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev459376.app637018.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev459376.app637018.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.IntentExtras_FILENAME);
        if (filename == null) {
            // With no file name there is nothing to read, so the request is cancelled and the
            // FILENAME extra goes out as null.
            broadcast(new Intent(BROADCAST_CANCELLED), filename);
            return;
        }
        AudioCacheMap cache;
        // The file must hold a serialized HashMap of CacheItem values, which is what
        // AudioCacheSaver writes; the cast is checked at runtime only against HashMap.
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
            cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            broadcast(new Intent(BROADCAST_ERROR), filename);
            return;
        }
        Intent loaded = new Intent(BROADCAST_LOADED);
        // The map travels as a Parcelable, so its CREATOR rebuilds it in the receiver.
        loaded.putExtra(AudioCacheService.IntentExtras_AUDIO_CACHE, cache);
        broadcast(loaded, filename);
    }

    private void broadcast(Intent broadcast, String filename) {
        // Every broadcast carries the default category and the file name, so receivers can match
        // the file they asked about.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.IntentExtras_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
