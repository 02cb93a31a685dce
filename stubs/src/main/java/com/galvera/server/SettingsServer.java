/*
 * Stand-in for the recording SDK's settings server (not part of this program): HTTP on loopback,
 * answering POST <base>android/settings with settings computed from the posted device data. It
 * echoes the SDK build and the OS release, enables recording only when a video and an audio
 * encoder were posted, and names the first of each as the encoder hints.
 */
package com.galvera.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsServer {
    private final HttpServer server;

    /** Starts on a free loopback port. */
    public SettingsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/android/settings", this::answer);
        server.start();
    }

    /** The value for the SDK's kGalveraAPIURLKey. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new JSONException("POST expected");
            }
            JSONObject posted = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray video = posted.optJSONArray("encoder-avc");
            if (video == null || video.length() == 0) {
                video = posted.optJSONArray("encoder-mpeg4");
            }
            JSONArray audio = posted.optJSONArray("encoder-aac");
            boolean enabled = video != null && video.length() > 0 && audio != null && audio.length() > 0;

            JSONObject settings = new JSONObject();
            settings.put("build", posted.opt("build"));
            settings.put("ro.build.version.release", posted.opt("ro.build.version.release"));
            settings.put("recording-enabled", enabled);
            if (enabled) {
                settings.put("encoder-video-hint", video.getJSONObject(0));
                settings.put("encoder-audio-hint", audio.getJSONObject(0));
            }
            if (posted.optBoolean("debug")) {
                settings.put("debug", "device " + posted.optString("ro.product.model") + "\nrecording " + (enabled ? "enabled" : "disabled"));
            }
            body = settings.toString();
        } catch (JSONException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
