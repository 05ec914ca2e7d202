/*
 * Stand-in for the venue's board server. Serves from a data file (stubs/venues.properties) what
 * the app calls: the scoreboard page /tv/<LICENSE>, the license API /api/licenses/<LICENSE> and
 * the update check /api/tv/version with the APK it names. Listens on 127.0.0.1 and prints each
 * request. Run: java stubs/BoardServer.java <port, 0 for a free one> stubs/venues.properties
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BoardServer {
    static final Properties data = new Properties();
    static Path dir;

    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args[1]).toAbsolutePath();
        dir = file.getParent();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { data.load(r); }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", x -> {
            int status;
            try { status = handle(x); } catch (Exception e) { status = send(x, 500, "text/plain", e.toString()); }
            System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + status);
        });
        server.start();
        System.out.println("Board server: http://127.0.0.1:" + server.getAddress().getPort());
    }

    static int handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getQuery() == null ? "" : "&" + x.getRequestURI().getQuery() + "&";
        String update = data.getProperty("update.file", "");
        if (path.equals("/api/tv/version")) {
            return send(x, 200, "application/json", "{\"versionCode\":" + data.getProperty("update.versionCode")
                    + ",\"url\":\"http://" + x.getRequestHeaders().getFirst("Host") + "/download/" + update + "\"}");
        }
        if (path.equals("/download/" + update)) {
            byte[] apk = Files.readAllBytes(dir.resolve(update));
            x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            x.sendResponseHeaders(200, apk.length);
            try (OutputStream o = x.getResponseBody()) { o.write(apk); }
            return 200;
        }
        String license = path.substring(path.lastIndexOf('/') + 1);
        String name = data.getProperty(license + ".name");
        if (name == null || !(path.startsWith("/tv/") || path.startsWith("/api/licenses/"))) {
            return send(x, 404, "text/plain", "Ukendt: " + path);
        }
        if (path.startsWith("/api/")) {
            return send(x, 200, "application/json", "{\"license\":\"" + license + "\",\"name\":\"" + name
                    + "\",\"matchHistoryDeletePin\":\"" + data.getProperty(license + ".matchHistoryDeletePin", "") + "\"}");
        }
        // The board: players by score, with each part the query turns off left out.
        List<String[]> players = new ArrayList<>();
        for (int i = 1; data.getProperty(license + ".player." + i) != null; i++) {
            players.add(data.getProperty(license + ".player." + i).split(";"));
        }
        players.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
        String overscan = query.replaceAll(".*&overscan=(\\d+)&.*|.*", "$1");
        StringBuilder html = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>")
                .append(name).append(" — stilling</title><style>body{padding:")
                .append(overscan.isEmpty() ? "3" : overscan).append("%}</style></head><body><h1>")
                .append(name).append("</h1><table>");
        for (String[] p : players) {
            html.append("<tr>");
            if (!query.contains("&photo=0&")) html.append("<td class=\"photo\">").append(p[4]).append("</td>");
            html.append("<td>").append(p[0]);
            if (!query.contains("&club=0&")) html.append("<br><small>").append(p[1]).append("</small>");
            html.append("</td><td>").append(p[2]).append("</td>");
            if (!query.contains("&deltas=0&")) html.append("<td class=\"delta\">").append(p[3]).append("</td>");
            html.append("</tr>");
        }
        html.append("</table>");
        if (!query.contains("&sponsors=0&")) {
            html.append("<p class=\"sponsors\">").append(data.getProperty(license + ".sponsors", "")).append("</p>");
        }
        return send(x, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    static int send(HttpExchange x, int status, String type, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
        return status;
    }
}
