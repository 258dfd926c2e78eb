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
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            Answer answer = answers.get(path);
            if (answer == null) {
                answer = new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), 0);
            }
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            exchange.sendResponseHeaders(answer.status, answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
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
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    FeedServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    FeedServer serve(String path, int status, String contentType, byte[] body, long delayPerKbMs) {
        answers.put(path, new Answer(status, contentType, body, delayPerKbMs));
        return this;
    }

    int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
