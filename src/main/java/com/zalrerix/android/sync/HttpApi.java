/*
 * Sends one JSON request per call over HttpURLConnection and returns the parsed JSON reply, acting
 * as the sync engine's transport. The base URL comes from the helper.endpoint system property when
 * it is set, otherwise from ENDPOINT, and the path is appended unchanged. A status outside 2xx
 * raises HttpFailure, a body over 4 MiB raises IOException, and an empty body yields an empty
 * JSONObject.
 */
package com.zalrerix.android.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** HttpURLConnection transport for the sync API. */
public final class HttpApi implements SyncEngine.Transport {
    /**
     * Keeps the numeric status so callers can branch on it; the message reads like "HTTP 404".
     */
    public static final class HttpFailure extends IOException {
        public final int status;
        public HttpFailure(int status) { super("HTTP " + status); this.status = status; }
    }

    public static final String ENDPOINT = "https://helper.example/bazzar/api/v1";

    @Override public JSONObject request(String method, String path, String token, JSONObject body)
            throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(System.getProperty("helper.endpoint", ENDPOINT) + path).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod(method);
        // Redirects are not followed, so a 3xx reply reaches the status check and surfaces as
        // HttpFailure.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        // A null or empty token sends no Authorization header.
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new HttpFailure(status);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    // Checked after each chunk is written, so the buffer can pass 4,194,304 bytes
                    // by up to one 8192-byte chunk before this throws.
                    if (buffer.size() > 4 * 1024 * 1024) throw new IOException("Response too large");
                }
            }
            String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            // A 2xx reply with no body, such as 204, becomes an empty object.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // Runs whether the request succeeded or threw, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }
}
