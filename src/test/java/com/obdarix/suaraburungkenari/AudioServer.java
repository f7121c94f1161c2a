package com.obdarix.suaraburungkenari;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A test's own audio host on the loopback address: a .wav path answers audio bytes, a .html path
 * a web page, any other path 404. It counts the requests for each path.
 */
final class AudioServer implements AutoCloseable {
    private final HttpServer server;
    final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

    AudioServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        byte[] body = bytes(path);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
        boolean found = path.endsWith(".wav") || path.endsWith(".html");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (found) {
                out.write(body);
            }
        }
    }

    /** 100 KB that differ for each path, so a download spans several progress steps. */
    static byte[] bytes(String path) {
        byte[] body = new byte[100 * 1024];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (path.hashCode() + i);
        }
        return body;
    }

    String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
