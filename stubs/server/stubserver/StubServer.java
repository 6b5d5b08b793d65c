// The server replacement: stands in, on this machine, for the consent server, the ad server and
// the Firebase Realtime Database that the app reads. It answers from the files under data/
// (beside this folder), so changing a file changes the answers. JDK only, so it starts with
//     java stubs/server/stubserver/StubServer.java [port] [data dir]
// (port 8321 by default, the app's default server url being http://127.0.0.1:8321/).
//
//   POST /consent            form appName, accountName -> data/consent/<accountName>/<appName>.json
//   POST /consent/selection  form fields, recorded      -> {"isError":false,"message":...}
//   GET  /ads/<appKey>                                  -> data/ads/<appKey>.json
//   GET  /database/<path>.json                          -> data/database/<path>.json
// An unknown app, account or key answers {"isError":true,...}; an empty database node answers null.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {

    private final HttpServer server;
    private final Path dataDir;
    private final List<Map<String, String>> selections = Collections.synchronizedList(new ArrayList<>());

    private StubServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/consent/selection", this::selection);
        server.createContext("/consent", this::consent);
        server.createContext("/ads/", this::ads);
        server.createContext("/database/", this::database);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: a free port) answering from {@code dataDir}. */
    public static StubServer start(int port, Path dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The app's server url for this server, e.g. http://127.0.0.1:8321/ */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The consent selections posted so far, each as its form fields. */
    public List<Map<String, String>> selections() {
        return new ArrayList<>(selections);
    }

    public void stop() {
        server.stop(0);
    }

    private void consent(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String appName = form.get("appName");
        Path file = appName == null ? null : file("consent", form.get("accountName"), appName + ".json");
        answer(exchange, file, "{\"isError\":true,\"message\":\"Unknown app or account\"}");
    }

    private void selection(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        selections.add(form);
        System.out.println("consent selection: " + form);
        send(exchange, "{\"isError\":false,\"message\":\"Selection saved\"}");
    }

    private void ads(HttpExchange exchange) throws IOException {
        String key = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/ads/".length()), StandardCharsets.UTF_8);
        answer(exchange, file("ads", key + ".json"), "{\"isError\":true,\"message\":\"Invalid app key\"}");
    }

    /**
     * Every method is answered from the file, so a PUT, PATCH or DELETE writes nothing and gets
     * the stored node back, unlike the Firebase Realtime Database REST API, where these change the
     * data.
     */
    private void database(HttpExchange exchange) throws IOException {
        // getRawPath leaves out the query string, so REST parameters such as auth, orderBy or
        // shallow are ignored here, unlike Firebase, which applies them.
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/database/".length()), StandardCharsets.UTF_8);
        answer(exchange, file("database", path), "null");
    }

    /** The data file at these path parts, or null when they leave the data folder. */
    private Path file(String... parts) {
        Path file = dataDir;
        for (String part : parts) {
            if (part == null) return null;
            file = file.resolve(part);
        }
        file = file.normalize();
        return file.startsWith(dataDir) ? file : null;
    }

    private void answer(HttpExchange exchange, Path file, String unknown) throws IOException {
        if (file != null && Files.isRegularFile(file)) {
            send(exchange, Files.readString(file, StandardCharsets.UTF_8));
        } else {
            send(exchange, unknown);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8321;
        Path dataDir;
        if (args.length > 1) {
            dataDir = Paths.get(args[1]);
        } else {
            // Started from its source file: data/ beside this folder; otherwise from the project folder
            String source = System.getProperty("jdk.launcher.sourcefile");
            dataDir = source != null
                    ? Paths.get(source).toAbsolutePath().getParent().getParent().resolve("data")
                    : Paths.get("stubs", "server", "data");
        }
        StubServer stubServer = start(port, dataDir);
        System.out.println("Server replacement on " + stubServer.url() + " answering from " + stubServer.dataDir);
    }
}
