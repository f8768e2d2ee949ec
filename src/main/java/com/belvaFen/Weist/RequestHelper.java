/*
 * Bundles an Activity, an options map, and a data map with a version number for one request.
 * requestData hands the helper itself to the shared RequestManager along with the method, url, tag
 * and callback, so the manager can read these values. The result comes back through the Callback
 * interface as either a success with response and headers or an error message.
 */
package com.belvaFen.Weist;

import android.app.Activity;

import java.util.HashMap;

public class RequestHelper {
    private final Activity activity;

    /**
     * Callback for the result of a request.
     */
    public interface Callback {
        void onSuccess(String tag, String response, HashMap<String, Object> headers);

        void onError(String tag, String message);
    }

    private HashMap<String, Object> data = new HashMap<>(); // Default data
    /**
     * Final, so this same map is always the one returned by getOptions, and callers change options
     * by editing it in place.
     */
    private final HashMap<String, Object> options = new HashMap<>(); // Default options
    private int version = 0;

    public Activity getActivity() {
        return activity;
    }

    public HashMap<String, Object> getOptions() {
        return options;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Replaces the data map by reference rather than copying it, and sets the version at the same
     * time, so the two stay paired.
     */
    public void setDataAndVersion(HashMap<String, Object> data, int version) {
        this.data = data;
        this.version = version;
    }

    /**
     * Passes this helper and the given arguments on to the shared request manager.
     */
    public void requestData(String method, String url, String tag, Callback callback) {

        RequestManager requestManager = RequestManager.getInstance();

        requestManager.request(this, method, url, tag, callback);
    }

    public RequestHelper(Activity activity) {
        this.activity = activity;
    }
}
