// Stands in for Firebase Realtime Database's DatabaseReference: reads its node once over HTTP
// (GET <server url>database/<path>.json) from the server replacement in stubs/server.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DatabaseReference {

    private final String baseUrl;
    private final String path;

    DatabaseReference(String baseUrl, String path) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.path = path;
    }

    /**
     * Reads the node off the main thread and answers on the main thread: onDataChange with the
     * parsed value, or onCancelled when the read fails.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final Object value = new Gson().fromJson(read(), Object.class);
                mainHandler.post(() -> listener.onDataChange(new DataSnapshot(value)));
            } catch (Exception e) {
                final DatabaseError error = new DatabaseError(String.valueOf(e.getMessage()));
                mainHandler.post(() -> listener.onCancelled(error));
            }
        }, "database-" + path).start();
    }

    private String read() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "database/" + path + ".json").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
