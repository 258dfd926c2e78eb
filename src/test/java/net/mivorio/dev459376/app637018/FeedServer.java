/*
 * Serves canned HTTP answers to the tests from a loopback server. Tests register an Answer per
 * request path with serve or servePodcast. On each request the handler looks the path up, streams
 * the matching answer, and counts the request so hits can report it. The answers and hits maps are
 * shared by two sides: the test thread writes answers and reads counts, and the server's pool
 * threads read answers and write counts, so both are concurrent maps. The constructor starts the
 * server at once, and close stops it.
 */
package net.mivorio.dev459376.app637018;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The tests' HTTP server on loopback, at the port that the feed settings in res/values name. */
final class FeedServer implements AutoCloseable {
    static final int PORT = 18080;
    static final String BASE = "http://127.0.0.1:" + PORT;
    static final String PODCAST_PATH = "/podcast.xml";

    /**
     * One canned response. delayPerKbMs is the pause after each 1024-byte chunk of the body, so
     * zero sends the body without pauses.
     */
    static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final long delayPerKbMs;

        Answer(int status, String contentType, byte[] body, long delayPerKbMs) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.delayPerKbMs = delayPerKbMs;
        }
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is counted before the lookup, so requests for unregistered paths, which
            // get the 404 answer, show in hits too.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            Answer answer = answers.get(path);
            if (answer == null) {
                answer = new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), 0);
            }
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            // The declared length is the body size, so the client can tell where the body ends.
            // HttpServer treats a length of 0 as chunked, so an empty body is sent chunked.
            exchange.sendResponseHeaders(answer.status, answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Each 1024-byte chunk is written, flushed and followed by the optional pause,
                // which throttles the download. For example, an 8192-byte body with delayPerKbMs
                // 50 goes out as 8 chunks over about 400 ms.
                for (int offset = 0; offset < answer.body.length; offset += 1024) {
                    out.write(answer.body, offset, Math.min(1024, answer.body.length - offset));
                    out.flush();
                    if (answer.delayPerKbMs > 0) {
                        Thread.sleep(answer.delayPerKbMs);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client went away (a cancelled download)
            }
            exchange.close();
        });
        // A cached pool handles each request on its own thread, so a slow, throttled answer does
        // not hold up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    FeedServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    /**
     * Registering a path again replaces its answer, which lets a test change what the feed returns
     * between requests. It returns this so calls can be chained.
     */
    FeedServer serve(String path, int status, String contentType, byte[] body, long delayPerKbMs) {
        answers.put(path, new Answer(status, contentType, body, delayPerKbMs));
        return this;
    }

    /** Serves the podcast feed, an episode per title: episode i (from 1) is "About episode i", of i Mar 2021, at /ep<i>.mp3. */
    FeedServer servePodcast(String... titles) {
        // This takes at most four titles, because the weekday array has four entries and a fifth
        // title would throw ArrayIndexOutOfBoundsException. That limit also keeps the ", 0" prefix
        // giving a two-digit day.
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= titles.length; i++) {
            items.append("<item><title>").append(titles[i - 1]).append("</title><description>About episode ").append(i)
                    .append("</description><pubDate>").append(new String[] {"Mon", "Tue", "Wed", "Thu"}[i - 1]).append(", 0")
                    .append(i).append(" Mar 2021 10:00:00 +0000</pubDate><enclosure url=\"").append(BASE).append("/ep")
                    .append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        return serve(PODCAST_PATH, "application/rss+xml",
                "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>" + items + "</channel></rss>");
    }

    /**
     * A path that was never requested gives 0 rather than failing on a missing counter.
     */
    int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    @Override
    public void close() {
        // stop(0) closes the server without waiting for exchanges in progress.
        server.stop(0);
    }
}
