package net.mivorio.dev459376.app637018;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScratchGTest {
    @Test
    public void scratch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("CWD " + new File(".").getAbsolutePath());
        try { System.out.println("assets " + java.util.Arrays.toString(context.getAssets().list(""))); } catch (Exception e) { e.printStackTrace(); }
        File zip = File.createTempFile("assets", ".apk");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            java.util.zip.ZipEntry e = new java.util.zip.ZipEntry("assets/x/clip.mp3");
            byte[] data = new byte[]{1,2,3,4};
            java.util.zip.CRC32 crc = new java.util.zip.CRC32(); crc.update(data);
            e.setMethod(java.util.zip.ZipEntry.STORED); e.setSize(4); e.setCrc(crc.getValue());
            out.putNextEntry(e); out.write(data); out.closeEntry();
        }
        Object r = android.content.res.AssetManager.class.getMethod("addAssetPath", String.class).invoke(context.getAssets(), zip.getPath());
        System.out.println("added " + r);
        try { System.out.println("fd " + context.getAssets().openFd("x/clip.mp3")); } catch (Exception e) { e.printStackTrace(); }
        try { System.out.println("open " + context.getAssets().open("x/clip.mp3").available()); } catch (Exception e) { e.printStackTrace(); }
        try (FeedServer server = new FeedServer()) {
            server.serve("/ep1.mp3", 200, "audio/mpeg", new byte[]{1,2,3}, 0);
            AudioItem.Builder b = new AudioItem.Builder();
            b.type = AudioItem.Type.REMOTE_FILE; b.file = FeedServer.BASE + "/ep1.mp3"; b.title = "Episode 1";
            Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("net.mivorio.dev459376.app637018.SetRingtoneService.AUDIO_ITEM", b.build())
                .putExtra("net.mivorio.dev459376.app637018.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            System.out.println("default " + RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
            System.out.println("bc " + shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
            System.out.println("ins " + shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues());
        }
    }
}
