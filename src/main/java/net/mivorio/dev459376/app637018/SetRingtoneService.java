/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, folder and sound type from the extras. open picks an input stream by the item's source
 * kind, and save writes that stream into the public folder for the type and registers it with the
 * media store. When save returns a content URI, that URI becomes the system default for the type;
 * otherwise the broadcast stays ERROR. The stream from open is closed by onHandleIntent's try
 * block, while copy closes only the output it is handed.
 */
package net.mivorio.dev459376.app637018;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media store and makes it
 * the default sound of that type; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("net.mivorio.dev459376.app637018.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("net.mivorio.dev459376.app637018.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the type falls back to the phone ringtone, which also picks the
        // ringtones folder in save.
        int type = intent.getIntExtra("net.mivorio.dev459376.app637018.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action, so an IOException and a null URI from save both end in the
        // ERROR broadcast.
        String result = "net.mivorio.dev459376.app637018.SetRingtoneService.ERROR";

        try (InputStream in = open(item, folder)) {
            Uri uri = save(in, item, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "net.mivorio.dev459376.app637018.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after both the success path and a caught IOException, so each such request sends
        // one of the two actions.
        sendBroadcast(new Intent(result));
    }

    /**
     * Checks the asset, raw-resource and local-file kinds in that order, and reads anything else
     * as a URL. For an asset a non-empty folder is prefixed: folder "tones" and uri "bell.mp3"
     * open "tones/bell.mp3". A raw resource is looked up by name in this package.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        if (item.isRawResource())
            return getResources().openRawResource(getResources().getIdentifier(item.uri, "raw", getPackageName()));
        if (item.isLocalFile())
            return new FileInputStream(item.uri);
        return new URL(item.uri).openStream();
    }

    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        // The last path segment names the saved file and gives the extension for the MIME type:
        // "a/b/bell.mp3" gives "bell.mp3", whose extension is mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For a ringtone, notification or alarm type exactly one of these three flags is true, so
        // the sound is marked for the matching kind only.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, the media store makes the file in the public folder and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert leaves the input unread and is returned as null, which onHandleIntent
            // reports as ERROR.
            if (uri != null)
                copy(in, resolver.openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder cannot be made, the FileOutputStream below throws
            // FileNotFoundException, an IOException, and the request ends in ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // Before Android 10 the media row points at the already written file through its DATA
            // path, so the copy has to come before the insert.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        return uri;
    }

    /**
     * Reads in 8 KB chunks until end of stream. The output is closed here even when a read or
     * write fails, but the input is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                target.write(buffer, 0, count);
        }
    }
}
