/*
 * Stand-in for Firebase Analytics' FirebaseAnalytics (not served by the registry): only the members
 * the project calls (getInstance, logEvent). Events are written to the Android log and kept in
 * memory, in the order they were logged, readable through getLoggedEvents().
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    /** One instance per process; the context is not kept. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs the event; the parameters are copied, so later changes to the bundle are not seen. */
    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? null : new Bundle(params);
        Log.i(TAG, "event " + name + " " + copy);
        synchronized (loggedEvents) {
            // Unlike the real SDK, which queues events for upload to Google Analytics, the event
            // goes only to logcat and this list.
            loggedEvents.add(new Pair<>(name, copy));
        }
    }

    /** The events logged so far in this process (name, parameters), oldest first; a copy. */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }
}
