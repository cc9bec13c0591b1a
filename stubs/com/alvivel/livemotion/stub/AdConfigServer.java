// Stand-in for the ad-configuration server that Splash posts to: the real service is not rebuilt
// in this project. Point Splash at it with the system property livemotion.adsUrl = getUrl().
package com.alvivel.livemotion.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the ad-configuration server: a small HTTP server on 127.0.0.1 that answers a POST
 * to /addmob_admin/api.php. It reads package_name from the url-encoded form body and returns that
 * package's JSON object from the config file it was started with (keys banner_key,
 * interstitial_key, rewarded, fb_banner, fb_interstitial, fb_native, counter, image, redirect_url,
 * adtype, tc), or {} for a package the file does not name.
 *
 * <p>The config file is one JSON object whose keys are package names. It is parsed with
 * org.json, which comes from android-all: run this where android-all is on the class path (as in
 * the Robolectric tests).
 */
public class AdConfigServer {
    private static final String PATH = "/addmob_admin/api.php";

    private final JSONObject config;
    private final HttpServer server;

    /**
     * Reads the config file and starts serving on 127.0.0.1 at port (0 = any free port).
     */
    public AdConfigServer(File config, int port) throws IOException {
        String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        try {
            this.config = new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Bad ad config " + config + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /**
     * The address to hand Splash: http://127.0.0.1:port/addmob_admin/api.php.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String packageName = formField(body, "package_name");
            JSONObject entry = packageName == null ? null : config.optJSONObject(packageName);
            byte[] answer = (entry == null ? "{}" : entry.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The first value of name in an application/x-www-form-urlencoded body, or null.
     */
    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * Usage: AdConfigServer config.json [port]. Serves until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: AdConfigServer <config.json> [port]");
            System.exit(2);
        }
        int port = args.length == 2 ? Integer.parseInt(args[1]) : 0;
        AdConfigServer server = new AdConfigServer(new File(args[0]), port);
        System.out.println(server.getUrl());
    }
}
