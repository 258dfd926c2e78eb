package net.mivorio.dev459376.app637018;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the status line of the Shoutcast server behind a stream URI from its /7.html page. */
final class StreamMetadataTask extends MetadataTask<String> {
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    StreamMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            // A Shoutcast server sends its status page only to a browser; others get the stream.
            HttpURLConnection connection = HttpHelper.openConnection(new URL(new URL(uris[0]), "/7.html").toString(),
                    null, "Mozilla/5.0", 15000, 15000);
            try (InputStream in = connection.getInputStream()) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return parse(scanner.hasNext() ? scanner.next() : "");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.none();
        }
    }

    /** The body holds: current listeners, stream status, peak, max, unique listeners, bitrate, song title. */
    static StreamMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find())
            return StreamMetadata.none();
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7)
            return StreamMetadata.none();
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.none();
        }
        metadata.title = Html.fromHtml(fields[6]).toString().trim();
        return metadata;
    }
}
