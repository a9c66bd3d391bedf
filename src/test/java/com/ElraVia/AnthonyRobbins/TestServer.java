/*
 * Each test builds one server, registers paths with serve, hands url(...) to the code under test
 * and calls stop at the end. The handler counts every request in the shared requests field, so a
 * test can check whether a file was fetched again. chunkDelayMillis is read again before every
 * pause, so a test can slow or speed up a response that is already streaming.
 */
package com.ElraVia.AnthonyRobbins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves episodes over HTTP on 127.0.0.1 at a free port. With a chunk delay it sends a file in
 * 1 KiB pieces, so a download is still running while a test acts on it.
 */
final class TestServer {
    private final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile because the server's handler thread reads it between pieces while the test thread
     * may change it.
     */
    volatile long chunkDelayMillis;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves body at path with the given content type. */
    TestServer serve(String path, final String contentType, final byte[] body) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Declares the full size before any byte is sent, so the client knows the length while
            // the pieces are still arriving.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Example: a 2500-byte body goes out as 1024, 1024 and 452 bytes, each flushed and
                // followed by the delay when one is set.
                for (int offset = 0; offset < body.length; offset += 1024) {
                    out.write(body, offset, Math.min(1024, body.length - offset));
                    out.flush();
                    if (chunkDelayMillis > 0) {
                        Thread.sleep(chunkDelayMillis);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The client went away: a cancelled download.
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }
}
