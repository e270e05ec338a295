/*
 * Runs a loopback HTTP server. The first start() binds port 0, so the system picks a free port,
 * and later restarts reuse that port. Every path goes to handle, which checks the signature over
 * the body before the last &sig= and then dispatches on the full URI. Submitted entries live in
 * static lists, kept sorted by descending score and kept across stop and start. toplist returns at
 * most SIZE of them as XML.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.valranor.config.PinballConfig;
import se.valranor.net.Backend;

/**
 * Stand-in for the game's score server, which is not part of this project. It serves the submit
 * and toplist URIs of PinballConfig on 127.0.0.1: a request whose signature does not match
 * PinballConfig.nenaSigKey is answered with invalid; submit stores name, score and payload under a
 * new identifier; toplist lists the stored scores of a game and list, highest first.
 * start() sets the system property pinball.server to it before PinballConfig is read.
 */
public class ScoreServer {
    static final int SIZE = 10;

    static class Entry {
        String name, payload;
        long score;
        int identifier;
    }

    private static final Map<String, List<Entry>> lists = new HashMap<>();
    private static HttpServer server;
    private static int port = 0;
    private static int nextIdentifier = 1;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        System.setProperty("pinball.server", "http://127.0.0.1:" + port);
        server.createContext("/", ScoreServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String uri = System.getProperty("pinball.server") + exchange.getRequestURI().getPath();
        int sig = body.lastIndexOf("&sig=");
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String answer;
        if (sig < 0 || !Backend.signature(PinballConfig.nenaSigKey, body.substring(0, sig)).equals(form.get("sig"))) {
            answer = "<invalid/>";
        } else if (uri.equals(PinballConfig.nena_submit_uri)) {
            answer = submit(form);
        } else if (uri.equals(PinballConfig.nena_toplist_uri)) {
            answer = toplist(form);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = ("<?xml version=\"1.0\"?>" + answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized String submit(Map<String, String> form) {
        Entry e = new Entry();
        e.name = form.get("name");
        e.score = Long.parseLong(form.get("score"));
        e.payload = form.get("payload");
        List<Entry> list = lists.computeIfAbsent(form.get("game") + "/" + form.get("client"), k -> new ArrayList<>());
        e.identifier = nextIdentifier++;
        list.add(e);
        list.sort((a, b) -> Long.compare(b.score, a.score));
        return "<submitted identifier=\"" + e.identifier + "\"/>";
    }

    private static synchronized String toplist(Map<String, String> form) {
        StringBuilder xml = new StringBuilder("<toplist size=\"" + SIZE + "\">");
        List<Entry> list = lists.getOrDefault(form.get("game") + "/" + form.get("list"), new ArrayList<>());
        for (Entry e : list.subList(0, Math.min(SIZE, list.size()))) {
            xml.append("<entry name=\"").append(escape(e.name)).append("\" score=\"").append(e.score)
                    .append("\" identifier=\"").append(e.identifier).append("\"/>");
        }
        return xml.append("</toplist>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
