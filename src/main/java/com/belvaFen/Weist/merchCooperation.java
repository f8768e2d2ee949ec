/*
 * Installs a process-wide crash handler when the application starts. On any uncaught exception it
 * schedules DebugActivity with the full stack trace text, then kills the process so that activity
 * comes up in a fresh one.
 */
package com.belvaFen.Weist;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

public class merchCooperation extends Application {
    private Thread.UncaughtExceptionHandler handler;

    private String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        // Prints each throwable in the cause chain into one buffer; a null input yields an empty
        // string.
        while (t != null) {
            t.printStackTrace(pw);
            t = t.getCause();
        }

        String result = sw.toString();
        pw.close();

        return result;
    }

    private void restartAfterCrash(Thread thread, Throwable t) {
        Intent crashIntent;
        crashIntent = new Intent(getApplicationContext(), DebugActivity.class);
        crashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        crashIntent.putExtra("error",stackTraceToString(t));
        // The pending intent is one-shot and immutable, and it carries the trace under the "error"
        // extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 11111, crashIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, pendingIntent);

        // The process is killed right after scheduling, so the alarm is what reopens the app.
        Process.killProcess(Process.myPid());
        System.exit(2);
        handler.uncaughtException(thread, t);
    }

    @Override
    public void onCreate() {
        // The previous default handler is captured before it is replaced.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> restartAfterCrash(thread, t));
        super.onCreate();
    }
}
