/*
 * Stand-in for the ad service, which is not rebuilt here. It answers ad requests from a JSON data
 * file, serves the files of one folder, and answers every other GET (tracking hits) with 200,
 * printing each request with its query. It binds 127.0.0.1.
 *
 * Run: java -cp gson.jar stubs/AdServer.java DATA.json FOLDER [PORT]
 *
 * Data file: {"settings": {...}, "config": {...}, "ads": {"SPACE_ID": {"AD_TYPE": [AdInfo, ...]}}}
 * where AD_TYPE is Banner, NativeFeedAd, InterstitialAd, RewardedAd or SplashAd, and each AdInfo
 * uses the field names of com.tapsdk.tapad.model.entities.AdInfo. "{base}" anywhere in the file
 * stands for this server's own URL, such as http://127.0.0.1:8080.
 *
 * Routes: GET /ads?space_id=ID&type=AD_TYPE answers {"ads": [...], "settings": ..., "config": ...}
 * (an empty list for a space or kind the file lacks); GET /files/NAME serves FOLDER/NAME, or 404;
 * any other GET answers 200 with no body.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
    private final File dataFile;
    private final File folder;
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private JsonObject data;

    public AdServer(File dataFile, File folder) {
        this.dataFile = dataFile;
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        AdServer adServer = new AdServer(new File(args[0]), new File(args[1]));
        adServer.start(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("ad server at " + adServer.getBaseUrl());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("{base}", getBaseUrl())).getAsJsonObject();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Every request so far, as path?query, oldest first.
     */
    public List<String> getHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String hit = query == null ? path : path + "?" + query;
        hits.add(hit);
        System.out.println("hit " + hit);
        if (path.equals("/ads")) {
            Map<String, String> params = parseQuery(query);
            JsonObject answer = new JsonObject();
            answer.add("ads", findAds(params.get("space_id"), params.get("type")));
            if (data.has("settings")) answer.add("settings", data.get("settings"));
            if (data.has("config")) answer.add("config", data.get("config"));
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            File file = new File(folder, path.substring("/files/".length()));
            if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } else {
            send(exchange, 200, "text/plain", new byte[0]);
        }
    }

    private JsonElement findAds(String spaceId, String type) {
        JsonObject ads = data.getAsJsonObject("ads");
        JsonObject space = ads == null || spaceId == null ? null : ads.getAsJsonObject(spaceId);
        JsonElement list = space == null || type == null ? null : space.get(type);
        return list == null ? new JsonArray() : list;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
