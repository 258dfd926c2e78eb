/*
 * Holds an ordered list of AudioItem entries with a current index, and moves that index on request
 * according to the shuffle and repeat modes. A Playlist is made in three ways: Builder from a path
 * and the calling context; PlaylistExpander from track arrays, with podcast feeds fetched and
 * flattened into episodes; or a PlaylistFile that was loaded first and then passed to the package
 * constructor. PlaylistFile.write stores the fields under the same keys that this constructor
 * reads back. PlaylistFile and PlaylistExpander keep a volatile state that another thread can set
 * to CANCELLED, and their loops poll it to stop early.
 */
package net.mivorio.dev459376.app637018;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index and the modes that decide how playback
 * moves through it. Playlists are the same (isSameAs) when their ids are equal; the id is the
 * path the playlist was built with, so a reloaded or re-expanded copy is the same playlist.
 */
public class Playlist {

    /**
     * OFF makes next return false after the last track, ONE_TRACK keeps the current track on
     * automatic advances, and ALL_TRACKS wraps around in both directions.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL is the only value, so any other stored name makes SortMode.valueOf throw when a file
     * is read.
     */
    public enum SortMode {
        MANUAL
    }

    /**
     * MANUAL is a skip asked for by the user; AUTOMATIC follows the end of a track, where
     * ONE_TRACK repeats the track instead of moving on.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by every playlist; it is created lazily by initialize, which next calls before
     * drawing.
     */
    private static Random random;

    public String id;
    public String title;
    public String label;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /**
     * Root folder of the playlist's audio items; the first segment names the activity that shows
     * the playlist (activityTag).
     */
    public String path;
    public String folder;
    public String detailActivityName;
    public String activityClassName;
    public String activityTag;
    /**
     * Milliseconds. A PlaylistFile stores it as timestamp, and the expander sets it to the current
     * time.
     */
    public long created;
    public int options;
    public List<AudioItem> items;
    public SortMode sortMode = SortMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex keeps it either -1 or a valid index for the items
     * present at the time it is set.
     */
    private int currentIndex = -1;

    /**
     * id, path and folder all start as the path. activityTag is the part before the first slash:
     * "podcasts/news" gives "podcasts", "podcasts" stays whole, and null gives an empty string.
     */
    private Playlist(String path, String title) {
        this.id = path;
        this.path = path;
        this.folder = path;
        this.title = title;
        this.label = title;
        if (path != null) {
            int slash = path.indexOf('/');
            activityTag = slash >= 0 ? path.substring(0, slash) : path;
        } else {
            activityTag = "";
        }
    }

    /**
     * Needs a PlaylistFile whose load has finished: file.data and file.items are read directly,
     * and with a null data this constructor throws NullPointerException.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.data.optString("path", null), file.data.optString("title", null));
        JSONObject data = file.data;
        // A missing label falls back to the title.
        label = data.optString("label", label);
        description = data.optString("description", null);
        imageUrl = data.optString("imageUrl", null);
        author = data.optString("author", null);
        link = data.optString("link", null);
        detailActivityName = data.optString("detailActivityName", null);
        activityClassName = data.optString("activityClassName", null);
        options = data.optInt("options");
        // A missing mode keeps the field's default. A stored name that is not a constant of the
        // enum makes valueOf throw IllegalArgumentException out of this constructor.
        String mode = data.optString("sortMode", null);
        if (mode != null)
            sortMode = SortMode.valueOf(mode);
        mode = data.optString("shuffleMode", null);
        if (mode != null)
            shuffleMode = ShuffleMode.valueOf(mode);
        mode = data.optString("repeatMode", null);
        if (mode != null)
            repeatMode = RepeatMode.valueOf(mode);
        created = file.timestampMillis;
        items = file.items;
        // This is set last because setCurrentIndex checks the index against items, which must
        // already be in place; a stored index beyond the loaded items becomes -1.
        setCurrentIndex(data.optInt("currentIndex", -1));
    }

    /**
     * Creates the random source that shuffling draws from.
     */
    public static synchronized void initialize() {
        // Because the method is synchronized, two threads cannot each create a Random; later calls
        // keep the first one.
        if (random == null)
            random = new Random();
    }

    /**
     * Whether a feed can be fetched now, that is whether a network connection is up.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not expandable.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public boolean isSameAs(Playlist other) {
        // A playlist with a null id is never the same as any other, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 check, isCurrentIndex(-1) would be true whenever there is no current
        // track.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: with 3 items, 2 is kept, while 3 or -5 clears the current track to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        if (uri != null) {
            for (int n = 0, size = size(); n < size; n++) {
                // Returns the first match; items whose uri is null never match.
                if (uri.equals(items.get(n).uri))
                    return n;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. Returns false, leaving the index as it was, when there is none:
     * at the end of the list unless all tracks repeat. With ONE_TRACK an automatic advance stays
     * on the current track.
     */
    public boolean next(AdvanceMode mode) {
        int size = size();
        if (size == 0)
            return false;

        // Returns true without moving, so the caller replays the same track. A manual skip falls
        // through and moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;

        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            initialize();
            // Draws among size-1 slots and shifts those at or after the current index up by one,
            // so the current track is never picked again. Example: with size 5 and current 2,
            // draws 0..3 map to 0, 1, 3, 4. This branch never returns false, so shuffling does not
            // stop at the end of the list.
            int index = random.nextInt(size - 1);
            currentIndex = (currentIndex >= 0 && index >= currentIndex) ? index + 1 : index;
            return true;
        }

        // Sequential step. From -1 (no current track) this starts at 0.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        // Past the last track, only ALL_TRACKS continues, by wrapping to the first.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track; from the first track only when all tracks repeat, to the last.
     */
    public boolean previous() {
        int size = size();
        // The upper bound skips an index left beyond a shorter item list; with -1 or 0 the first
        // test fails.
        if (currentIndex > 0 && currentIndex < size) {
            currentIndex--;
            return true;
        }
        if (size > 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
            return true;
        }
        return false;
    }


    /**
     * Collects fields that a caller sets one by one. build puts them into a new Playlist, whose id
     * and activityTag come from path, and hands over the same items list object rather than a
     * copy.
     */
    public static class Builder {

        public enum Status {
            LOADING,
            LOADED,
            CANCELLED
        }

        public String path;
        public SortMode sortMode = SortMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityName;
        public Status status;
        public List<AudioItem> items;
        public long timestamp;
        private final String title;
        private final String activityClassName;

        public Builder(Context context) {
            // activityClassName records the concrete class of the context. title is the activity's
            // title, or null for a context that is not an Activity.
            activityClassName = context.getClass().getName();
            title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(path, title);
            playlist.activityClassName = activityClassName;
            playlist.detailActivityName = detailActivityName;
            playlist.sortMode = sortMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items;
            // created is 0 unless the caller sets timestamp.
            playlist.created = timestamp;
            return playlist;
        }
    }


    /**
     * The saved form of a playlist: a JSON file in the app's private storage with the time the
     * playlist was made, which decides whether a loaded copy is still fresh.
     */
    public static class PlaylistFile {

        public enum FileState {
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED,
            FAILED
        }

        /**
         * volatile, so a CANCELLED set on another thread is seen by the loops in load.
         */
        public volatile FileState state;
        public long timestampMillis;
        private Playlist playlist;
        private JSONObject data;
        private List<AudioItem> items;

        /**
         * Used for loading. write needs the other constructor, because it reads playlist.
         */
        public PlaylistFile() {
        }

        /**
         * Used for saving; the stored timestamp is the playlist's creation time.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestampMillis = playlist.created;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none, and an IOException
         * when it cannot be read or parsed (the state is then FAILED).
         */
        public void load(Context context, String filename) throws IOException {
            // openFileInput throws before the try when the file is absent, so in that case the
            // state stays LOADING.
            state = FileState.LOADING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each read of up to 8192 bytes. A cancelled load
                // returns with state CANCELLED and data left as it was.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); )
                    bytes.write(buffer, 0, count);
                if (isCancelled())
                    return;

                // Decoding the whole buffer at once keeps a multi-byte UTF-8 character intact even
                // when it spans two reads.
                data = new JSONObject(bytes.toString("UTF-8"));
                // getLong makes timestamp required: a file without it fails with a JSONException,
                // which is wrapped below.
                timestampMillis = data.getLong("timestamp");
                JSONArray array = data.optJSONArray("items");
                // A missing items array gives an empty list.
                items = new ArrayList<AudioItem>();
                for (int n = 0, size = array != null ? array.length() : 0; n < size; n++) {
                    // A cancel here leaves items partly filled and the state CANCELLED.
                    if (isCancelled())
                        return;
                    JSONObject entry = array.getJSONObject(n);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    String type = entry.optString("type", null);
                    // An unknown type name throws IllegalArgumentException, which the catch below
                    // treats as a failed load.
                    builder.type = type != null ? AudioItem.Type.valueOf(type) : null;
                    builder.file = entry.optString("uri", null);
                    builder.title = entry.optString("title", null);
                    builder.artist = entry.optString("artist", null);
                    builder.album = entry.optString("album", null);
                    builder.year = entry.optString("year", null);
                    builder.dateText = entry.optString("dateText", null);
                    builder.duration = entry.optInt("duration");
                    builder.description = entry.optString("description", null);
                    items.add(builder.build());
                }
                state = FileState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } finally {
                // The stream is closed on every path that reaches the try, including the early
                // returns on cancellation.
                in.close();
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // The keys match those read by load and by the Playlist(PlaylistFile) constructor.
                // With org.json, put with a null value removes the key, so null fields are left
                // out and read back as null through optString's null fallback.
                JSONObject json = new JSONObject();
                json.put("timestamp", timestampMillis);
                json.put("path", playlist.path);
                json.put("title", playlist.title);
                json.put("label", playlist.label);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                json.put("detailActivityName", playlist.detailActivityName);
                json.put("activityClassName", playlist.activityClassName);
                json.put("options", playlist.options);
                json.put("sortMode", playlist.sortMode != null ? playlist.sortMode.name() : null);
                json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
                json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
                // The index is read back through setCurrentIndex, which checks it against the
                // loaded items.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (int n = 0, size = playlist.size(); n < size; n++) {
                    AudioItem item = playlist.items.get(n);
                    JSONObject entry = new JSONObject();
                    entry.put("type", item.type != null ? item.type.name() : null);
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("dateText", item.dateText);
                    entry.put("duration", item.duration);
                    entry.put("description", item.description);
                    array.put(entry);
                }
                json.put("items", array);
                // The whole document is written as UTF-8 bytes; the stream is neither flushed nor
                // closed here.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }


    /**
     * Turns the entries of the track arrays into a playlist: each podcast feed entry is fetched
     * and replaced by its episodes, any other entry is kept as an item of its own.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            EXPANDING,
            EXPANDED,
            CANCELLED,
            FAILED
        }

        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * volatile, so a cancel from another thread is seen between entries and between feed
         * events.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * description, imageUrl, author and link go into the playlist as they are set. Each feed's
         * channel may overwrite them, so with several feeds the last value read wins.
         */
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        private final String id;
        private final String title;
        private Playlist playlist;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The expanded playlist, or null when expanding failed or was cancelled.
         */
        public Playlist getPlaylist() {
            return state == ExpandState.EXPANDED ? playlist : null;
        }

        /**
         * Returns this, so the result is read through getPlaylist. titles, descriptions and types
         * are indexed in step with files and need at least as many entries. After a cancel that
         * comes before the call, the method does no work.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled())
                return this;
            state = ExpandState.EXPANDING;

            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                for (int n = 0; n < files.length && !isCancelled(); n++) {
                    // An unknown type name throws IllegalArgumentException, which fails the whole
                    // expansion.
                    AudioItem.Type type = AudioItem.Type.valueOf(types[n]);
                    if (type == AudioItem.Type.PODCAST_FEED) {
                        // A feed's episodes are inserted at the entry's place, in feed order.
                        parseFeed(HttpHelper.fetch(files[n]), items);
                    } else {
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.type = type;
                        builder.file = files[n];
                        builder.title = titles[n];
                        builder.description = descriptions[n];
                        items.add(builder.build());
                    }
                }
            } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
                e.printStackTrace();
                // A cancel that comes with an error stays CANCELLED. In either case, the items
                // gathered so far are dropped.
                if (!isCancelled())
                    state = ExpandState.FAILED;
                return this;
            }
            if (isCancelled())
                return this;

            // The id also serves as the path, so activityTag comes from its first segment.
            playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.items = items;
            playlist.created = System.currentTimeMillis();
            state = ExpandState.EXPANDED;
            return this;
        }

        /**
         * Reads an RSS 2.0 feed: every item with an enclosure becomes a remote file item, and the
         * channel's description, link, author and image replace the ones given.
         */
        private void parseFeed(String xml, List<AudioItem> items) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing makes getName return local names (duration, not
            // itunes:duration) and getNamespace return the URI that is compared with ITUNES_NS.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));

            AudioItem.Builder item = null;
            boolean inImage = false;
            // The loop also stops on a cancel. Items added before that stay in the list, but
            // expand then returns without a playlist.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                    // Inside an item, every tag is matched against item fields only, so an item's
                    // description or link never reaches the channel fields.
                    if (!itunes && "item".equals(name)) {
                        item = new AudioItem.Builder();
                        item.type = AudioItem.Type.REMOTE_FILE;
                    } else if (item != null) {
                        // nextText reads up to the element's end tag, so the loop never sees
                        // END_TAG for these elements.
                        if (!itunes && "title".equals(name))
                            item.title = parser.nextText().trim();
                        else if (!itunes && "description".equals(name))
                            item.description = parser.nextText().trim();
                        else if (itunes && "summary".equals(name) && item.description == null)
                            item.description = parser.nextText().trim();
                        else if (!itunes && "pubDate".equals(name))
                            item.dateText = parser.nextText().trim();
                        else if (itunes && "duration".equals(name))
                            item.duration = parseDuration(parser.nextText());
                        else if (!itunes && "enclosure".equals(name))
                            item.file = parser.getAttributeValue(null, "url");
                    } else if (inImage) {
                        // Inside the RSS image block only url is taken, so the image's title and
                        // link do not overwrite the channel's.
                        if ("url".equals(name))
                            imageUrl = parser.nextText().trim();
                    } else if (!itunes && "image".equals(name)) {
                        inImage = true;
                    } else if (itunes && "image".equals(name)) {
                        // Whichever of the image url and itunes:image comes later in the feed sets
                        // imageUrl.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if (!itunes && "description".equals(name)) {
                        description = parser.nextText().trim();
                    } else if (!itunes && "link".equals(name)) {
                        link = parser.nextText().trim();
                    } else if (itunes && "author".equals(name)) {
                        author = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (item != null && "item".equals(name)) {
                        // Items without an enclosure URL, or with an empty one, are dropped.
                        if (item.file != null && item.file.length() > 0)
                            items.add(item.build());
                        item = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }

        /**
         * itunes:duration as seconds: "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable.
         */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each colon-separated part multiplies the running total by 60 before being added:
                // "1:02:03" gives (1*60+2)*60+3 = 3723, and "75" gives 75. Each part is parsed as
                // a decimal and truncated, so "12:34.5" gives 754.
                for (String part : text.trim().split(":"))
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
            } catch (NumberFormatException e) {
                // Any part that is not a number, including an empty one as in ":30", makes the
                // whole value 0.
                seconds = 0;
            }
            return seconds;
        }
    }
}
