/*
 * Stand-in for Firebase Crashlytics' FirebaseCrashlytics (not served by the registry): only the
 * members the project calls (getInstance, log, recordException, setCustomKey). Everything is
 * written to the Android log and kept in memory, readable through getLogs(),
 * getRecordedExceptions() and getCustomKeys().
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        Log.i(TAG, "log " + message);
        logs.add(message);
    }

    /** A null throwable is ignored, as there is nothing to record. */
    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        // Unlike the real SDK, which queues the exception as a non-fatal report for upload, this
        // only logs it and keeps it in memory.
        Log.w(TAG, "non-fatal exception recorded", throwable);
        recordedExceptions.add(throwable);
    }

    /** A later value for the same key replaces the earlier one. */
    public synchronized void setCustomKey(String key, String value) {
        Log.i(TAG, "key " + key + "=" + value);
        customKeys.put(key, value);
    }

    /** The messages logged so far in this process, oldest first; a copy. */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    /** The exceptions recorded so far in this process, oldest first; a copy. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recordedExceptions);
    }

    /** The custom keys set so far in this process with their latest values; a copy. */
    public synchronized Map<String, String> getCustomKeys() {
        return new LinkedHashMap<>(customKeys);
    }
}
