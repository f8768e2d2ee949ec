// Stand-in for Play services' AppSet (com.google.android.gms.appset). The real one needs Play
// services on the device; this one keeps one random id per installation in the app's
// preferences and answers through a real Task, on the main thread.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public final class AppSet {
    static final String PREFS = "appset_standin";
    static final String KEY_ID = "app_set_id";

    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return () -> {
            TaskCompletionSource<AppSetIdInfo> source = new TaskCompletionSource<>();
            AppSetIdInfo info = new AppSetIdInfo(idFor(app));
            new Handler(Looper.getMainLooper()).post(() -> source.setResult(info));
            return source.getTask();
        };
    }

    private static synchronized String idFor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
