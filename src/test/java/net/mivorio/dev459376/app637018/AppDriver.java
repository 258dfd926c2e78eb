package net.mivorio.dev459376.app637018;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the system's part for the tests (services, bindings, the main looper) and reads and works the app's screens. */
final class AppDriver {
    static final String PACKAGE = "net.mivorio.dev459376.app637018.";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioCacheService> cache;
    ServiceController<AudioService> audio;
    private ServiceController<FileDownloader> downloader;
    private final List<ServiceController<?>> workers = new ArrayList<>();

    /** Creates the two bound services and lets the app's bindService calls reach them. */
    void startServices() {
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(AudioCacheService.class, AudioCacheService.ACTION_START, cache.get());
        audio = Robolectric.buildService(AudioService.class).create();
        bind(AudioService.class, PACKAGE + "audio.action.START", audio.get());
    }

    private void bind(Class<? extends Service> type, String action, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(null));
    }

    /** Delivers each intent the app started to its service: the bound ones, or a new instance that is kept running. */
    @SuppressWarnings("unchecked")
    void runServices() throws ClassNotFoundException {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if ((PACKAGE + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                // The cancel stops the downloader, which the system then destroys.
                downloader.withIntent(intent).startCommand(0, 2);
                downloader.destroy();
            } else {
                ServiceController<?> worker = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                        .create().startCommand(0, 1);
                workers.add(worker);
                if (name.equals(FileDownloader.class.getName())) {
                    downloader = (ServiceController<FileDownloader>) worker;
                }
            }
            idle();
        }
    }

    void destroyWorkers() {
        for (ServiceController<?> worker : workers) {
            worker.destroy();
        }
    }

    /** Waits up to 15 seconds for the condition, running the started services meanwhile. */
    void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runServices();
        }
    }

    /** Picks the entry with the given title from the row's long-press menu and runs the services it started. */
    void chooseFromRowMenu(Podcast25134 list, int position, int title) throws Exception {
        ContextMenuBuilder menu = rowMenu(list, position);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(list.getString(title) + " is not in the menu", chosen);
        list.onContextItemSelected(chosen);
        runServices();
    }

    /** Robolectric's switch that lets bindService reach the real service the manifest names. */
    static void bindRealServices(boolean bind) {
        if (bind) {
            System.setProperty("robolectric.bindRealServices", "true");
        } else {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 seconds for the condition, running only the main looper meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** Runs the next request the app sent to the playlist manager, as the IntentService would; false if none is left. */
    static boolean runPlaylistManager() {
        idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && Podcast25134_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(Podcast25134_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                idle();
                return true;
            }
        }
        return false;
    }

    /** Opens the episode list with its feed loaded, running the playlist manager's requests until none is left. */
    static ActivityController<Podcast25134> startPodcastList() {
        ActivityController<Podcast25134> controller = Robolectric.buildActivity(Podcast25134.class).setup();
        while (runPlaylistManager()) {
        }
        return controller;
    }

    /** The screen's list, laid out on a 1080x1920 screen so that it holds a view for each row that fits. */
    static RecyclerView recycler(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    /** The view of the list's row, or null while the list does not hold it. */
    static View row(Activity screen, int position) {
        RecyclerView.ViewHolder holder = recycler(screen).findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String statusText(Podcast25134 list, int position) {
        idle();
        return text(row(list, position), R.id.status_text);
    }

    /** The row's long-press menu, built as the row's long press builds it. */
    static ContextMenuBuilder rowMenu(Podcast25134 list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        return menu;
    }

    static MenuItem refreshItem(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    static AudioItem item(AudioItem.Type type, String file, String title) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.type = type;
        builder.file = file;
        builder.title = title;
        return builder.build();
    }

    static Playlist playlist(String path, AudioItem... items) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = path;
        builder.items = new ArrayList<>(Arrays.asList(items));
        return builder.build();
    }
}
