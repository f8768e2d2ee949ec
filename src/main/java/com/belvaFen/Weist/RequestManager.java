/*
 * Performs one HTTP exchange per call on a new background thread, using a RequestHelper to supply
 * the activity, the header options, the body data and the version. Options become request headers,
 * and version 1 sends the data as a Gson-serialized JSON body. The body text and the joined
 * headers are then posted to the helper's activity with runOnUiThread, so the callbacks always run
 * on the UI thread.
 */
package com.belvaFen.Weist;

import android.app.Activity;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the request of a RequestHelper off the main thread and hands the answer back on the
 * activity's UI thread. Callers pass (HTTP method, URL, tag).
 */
public class RequestManager {
    /**
     * A single eagerly created instance; the class keeps no fields of its own, so all callers can
     * share it.
     */
    private static final RequestManager instance = new RequestManager();

    public static RequestManager getInstance() {
        return instance;
    }

    public void request(RequestHelper helper, String method, String url, String tag, RequestHelper.Callback callback) {
        Activity activity = helper.getActivity();
        // Each call starts its own thread, so concurrent requests run in parallel and their
        // callbacks may arrive in any order; the tag tells them apart.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                for (Map.Entry<String, Object> option : helper.getOptions().entrySet()) {
                    connection.setRequestProperty(option.getKey(), String.valueOf(option.getValue()));
                }
                // Only version 1 writes a body; any other version sends the method and headers
                // alone.
                if (helper.getVersion() == 1) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(new Gson().toJson(helper.getData()).getBytes(StandardCharsets.UTF_8));
                    }
                }
                // A status of 400 or above reads the error stream, so an error body still reaches
                // onSuccess; onError only receives IOExceptions. getErrorStream may return null,
                // hence the check below.
                InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    in.transferTo(body);
                    in.close();
                }
                HashMap<String, Object> headers = new HashMap<>();
                // getHeaderFields lists the status line under a null key, which is skipped.
                // Repeated headers are joined with commas, so two values a and b become "a,b".
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), String.join(",", header.getValue()));
                    }
                }
                String response = body.toString(StandardCharsets.UTF_8.name());
                activity.runOnUiThread(() -> callback.onSuccess(tag, response, headers));
            } catch (IOException e) {
                // The message passed on may be null, since IOException messages are optional.
                activity.runOnUiThread(() -> callback.onError(tag, e.getMessage()));
            }
        }).start();
    }
}
