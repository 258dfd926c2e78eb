/*
 * Checks that an episode can become the default notification sound. setAsNotificationSound builds
 * the intent that SetRingtoneService handles, runs it synchronously and returns the action of the
 * last broadcast it sent. The test first asks for a file the server lacks, then for one it serves.
 * It then reads the sound back through the content resolver and compares it byte for byte with
 * what was served.
 */
package net.mivorio.dev459376.app637018;

import static net.mivorio.dev459376.app637018.AppDriver.PACKAGE;
import static net.mivorio.dev459376.app637018.AppDriver.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** Runs the service on the intent that Podcast25134's setAsSound sends, as the IntentService would. */
    private String setAsNotificationSound(String uri) {
        // The three extra keys share the app's PACKAGE prefix, the same prefix the expected
        // broadcast actions in the test carry.
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM", item(AudioItem.Type.REMOTE_FILE, uri, "Episode 1"));
        intent.putExtra(PACKAGE + "SetRingtoneService.AUDIO_FOLDER", "Podcast25134");
        intent.putExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent is called directly on a created service, so the download and the
        // broadcast finish before this method returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // Only the latest broadcast counts, so ERROR from the first call cannot be mistaken for
        // the result of the second.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void anEpisodeFileBecomesTheDefaultNotificationSound() throws Exception {
        byte[] sound = new byte[3000];
        // The cast wraps every 256 bytes (index 300 becomes 44), so the 3000 bytes have a pattern
        // that shows a truncated or shifted copy.
        for (int i = 0; i < sound.length; i++)
            sound[i] = (byte) i;
        try (FeedServer server = new FeedServer()) {
            server.serve("/ep1.mp3", 200, "audio/mpeg", sound, 0);

            assertEquals(PACKAGE + "SetRingtoneService.ERROR", setAsNotificationSound(FeedServer.BASE + "/gone.mp3"));
            // A failed download must leave the default notification sound unset.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));

            assertEquals(PACKAGE + "SetRingtoneService.RINGTONE_SET", setAsNotificationSound(FeedServer.BASE + "/ep1.mp3"));
        }
        // The stored URI is read only after the server is closed, so the bytes must come from what
        // the service kept, not from the network.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(set)) {
            for (int b; (b = in.read()) != -1; )
                copy.write(b);
        }
        assertArrayEquals(sound, copy.toByteArray());
    }
}
