/*
 * Stand-in for the two servers the app talks to and that can't be had here: the events API
 * (https://api.relaydesk.example) and the web site (https://www.frontdesk.example). JDK only,
 * listening on 127.0.0.1. Own code, worked out from the app's calls (BackgroundTask mode 1 and
 * WebBundle.fetchFromSite).
 *
 *   java stubs/StandInServer.java <port> <token> [<site folder>]
 *
 * GET  /api/app/events?after=N[&wait=S&live=ids]  Bearer <token>, else 401. Answers
 *      {"events":[...],"cursor":<last id>,"live":[...]} with the events above N (after=-1 is the
 *      baseline: none, and the current cursor); with wait, holds up to S seconds until a newer
 *      event comes or the live list's ids differ from live.
 * POST /feed/event  body: one JSON event object (kind, title, body, url, call_id, tag); it gets the
 *      next id and is appended to the log. Answers {"id":N}.
 * POST /feed/live   body: a JSON array of live calls (id, name, number, route, started_at); it
 *      replaces the live list.
 * GET  anything else: the file at that path in the site folder ("/" is index.html), else 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    private static final Pattern CALL_ID = Pattern.compile("\"id\"\\s*:\\s*(?:\"([^\"]*)\"|([^,}\\s]+))");

    private final HttpServer server;
    private final String token;
    private final Path site;
    /** The event log; the event with id N stands at index N - 1. */
    private final List<String> events = new ArrayList<>();
    private String live = "[]";
    private String liveIds = "";

    private StandInServer(int port, String token, Path site) throws IOException {
        this.token = token;
        this.site = site == null ? null : site.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A held long poll must not stop the feed from getting through.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Starts a server; port 0 takes a free one. */
    public static StandInServer start(int port, String token, Path site) throws IOException {
        StandInServer s = new StandInServer(port, token, site);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? Paths.get(args[2]) : null);
        System.out.println("listening on http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/api/app/events") && method.equals("GET")) {
                if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
                } else {
                    send(ex, 200, "application/json", poll(ex.getRequestURI().getRawQuery()));
                }
            } else if (path.equals("/feed/event") && method.equals("POST")) {
                send(ex, 200, "application/json", "{\"id\":" + addEvent(body(ex)) + "}");
            } else if (path.equals("/feed/live") && method.equals("POST")) {
                setLive(body(ex));
                send(ex, 200, "application/json", "{}");
            } else if (method.equals("GET") && site != null) {
                Path file = site.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
                if (file.startsWith(site) && Files.isRegularFile(file)) {
                    String type = URLConnection.guessContentTypeFromName(file.toString());
                    send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (InterruptedException e) {
            ex.close();
        }
    }

    private synchronized int addEvent(String json) {
        int id = events.size() + 1;
        String rest = json.trim().substring(1).trim();
        events.add("{\"id\":" + id + (rest.startsWith("}") ? "" : ",") + rest);
        notifyAll();
        return id;
    }

    private synchronized void setLive(String json) {
        live = json.trim();
        List<String> ids = new ArrayList<>();
        Matcher m = CALL_ID.matcher(live);
        while (m.find()) ids.add(m.group(1) != null ? m.group(1) : m.group(2));
        Collections.sort(ids);
        liveIds = String.join(",", ids);
        notifyAll();
    }

    private synchronized String poll(String query) throws InterruptedException {
        long after = Long.parseLong(param(query, "after", "-1"));
        if (after < 0) after = events.size();
        String wait = param(query, "wait", null);
        if (wait != null) {
            String clientLive = param(query, "live", "");
            long deadline = System.currentTimeMillis() + Long.parseLong(wait) * 1000L;
            long left;
            while (events.size() <= after && liveIds.equals(clientLive)
                    && (left = deadline - System.currentTimeMillis()) > 0) {
                wait(left);
            }
        }
        List<String> newer = events.subList((int) Math.min(after, events.size()), events.size());
        return "{\"events\":[" + String.join(",", newer) + "],\"cursor\":" + events.size() + ",\"live\":" + live + "}";
    }

    private static String param(String query, String name, String fallback) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name))
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return fallback;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
