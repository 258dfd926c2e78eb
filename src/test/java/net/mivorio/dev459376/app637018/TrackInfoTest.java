/*
 * Covers the track info dialog of Podcast25134 and the parser for SHOUTcast status pages. Each
 * test runs with real services bound and a FeedServer that serves a podcast, and both are undone
 * afterwards. showTrackInfo sets the activity's pending track and shows the waiting dialog. It
 * then waits for the activity's showingTrackInfo flag and takes the latest dialog as the info
 * dialog. One test gives the activity an asset by adding a one-entry package to its AssetManager
 * at run time.
 */
package net.mivorio.dev459376.app637018;

import static net.mivorio.dev459376.app637018.AppDriver.bindRealServices;
import static net.mivorio.dev459376.app637018.AppDriver.item;
import static net.mivorio.dev459376.app637018.AppDriver.startPodcastList;
import static net.mivorio.dev459376.app637018.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        bindRealServices(true);
        server = new FeedServer().servePodcast("Episode 1");
    }

    @After
    public void tearDown() {
        server.close();
        bindRealServices(false);
    }

    /** Shows the "please wait" dialog for the track, as the context menu's track-info entry would, until the info dialog replaces it. */
    private static Dialog showTrackInfo(Podcast25134 activity, AudioItem track) throws InterruptedException {
        // pendingTrack is set before the dialog is shown, and showTrackInfo returns only once
        // showingTrackInfo turns true.
        activity.pendingTrack = track;
        activity.showDialog(3);
        waitFor(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aStreamsShoutcastFiguresShowInTheTrackInfoDialog() throws Exception {
        // The body's fields run current listeners, status, peak, max, unique and bitrate, then the
        // title, in the order theStatusLineIsReadFromThePageBody checks.
        server.serve("/7.html", "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,7,128,Band - Song</body></html>");
        Podcast25134 activity = startPodcastList().get();

        Dialog dialog = showTrackInfo(activity, item(AudioItem.Type.LIVE_STREAM, FeedServer.BASE + "/;stream.mp3", "Radio"));

        // For a live stream, the app asks the stream's host for /7.html exactly once.
        assertEquals(1, server.hits("/7.html"));
        String nl = System.getProperty("line.separator");
        // The title shows the track name, a blank line, then the stream's song title, joined with
        // the platform line separator.
        assertEquals("Radio" + nl + nl + "Band - Song", text(dialog, R.id.title_text));
        // Status 1 shows as online; the current listeners line takes 12 and 7 (current and
        // unique), followed by peak 30, max 100 and bitrate 128.
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 12, 7) + nl
                + activity.getString(R.string.metadata_peak_listeners, 30) + nl
                + activity.getString(R.string.metadata_max_listeners, 100) + nl
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void anAssetTracksTitleShowsInTheTrackInfoDialog() throws Exception {
        Podcast25134 activity = startPodcastList().get();
        // The asset is placed under the current playlist's folder, and the track below names only
        // the file inside it.
        addAsset(activity.getAssets(), Podcast25134_PlaylistManager.getCurrentPlaylist().folder + "/clip.mp3");

        Dialog dialog = showTrackInfo(activity, item(AudioItem.Type.ASSET, "clip.mp3", "Clip"));

        // An asset track's title shows alone, with no stream figures after it.
        assertEquals("Clip", text(dialog, R.id.title_text));
    }

    @Test
    public void theStatusLineIsReadFromThePageBody() {
        // The title is everything after the sixth comma, so its own comma stays, and &amp; is
        // decoded to &.
        StreamMetadata metadata = StreamMetadataTask.parse("<html><body>5,0,17,64,4,96,Band - Song, Live &amp; Loud</body></html>");

        assertEquals(5, metadata.currentListeners);
        assertEquals(0, metadata.streamStatus);
        assertEquals(17, metadata.peakListeners);
        assertEquals(64, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("Band - Song, Live & Loud", metadata.getTitle());
        // A body without the six numbers, or numbers without a page around them, both give back
        // the shared none() instance itself.
        assertSame(StreamMetadata.none(), StreamMetadataTask.parse("<html><body>ICY 404 Resource Not Found</body></html>"));
        assertSame(StreamMetadata.none(), StreamMetadataTask.parse("5,1,17,64,4,96,no page around it"));
    }

    /** Adds a package holding the one (uncompressed) asset to the app's assets; the build packs no assets of its own. */
    private static void addAsset(AssetManager assets, String name) throws Exception {
        File apk = File.createTempFile("assets", ".apk");
        byte[] data = {0, 1, 2, 3};
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry("assets/" + name);
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // rejects it.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(entry);
            out.write(data);
        }
        // addAssetPath is reached by reflection, and the zip's "assets/" prefix makes the entry
        // readable as an asset named name.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    }
}
