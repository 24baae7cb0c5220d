/*
 * Forwards analytics events to Firebase Analytics, and errors and breadcrumbs to Firebase
 * Crashlytics. The Analytics instance is fetched once in the constructor and reused for every
 * event, while each Crashlytics call fetches its shared instance again.
 */
package com.selrodor.lightshow;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.analytics.CUEAnalyticsReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CUEFirebaseAnalyticsReceiver extends CUEAnalyticsReceiver {

    public final FirebaseAnalytics mFirebaseAnalytics;

    public CUEFirebaseAnalyticsReceiver(@NonNull Context context) {

        // The application context is used, so the receiver does not keep a reference to a
        // passed-in Activity.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    @Override
    public void logEvent(@NonNull String eventName, @NonNull Bundle bundle) {

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * If an error occurs it is only logged and not shown to the user.
     */
    @Override
    public void logError(@NonNull final String message, final @Nullable Throwable error) {

        FirebaseCrashlytics.getInstance().log(message);
        // The message always goes to the Crashlytics log, and a non-fatal exception is recorded
        // only when a throwable is given.
        if (error != null) {
            FirebaseCrashlytics.getInstance().recordException(error);
        }
    }

    /**
     * Log a breadcrumb to track previous actions performed by the application.
     */
    @Override
    public void setBreadcrumb(@NonNull final String name, @NonNull final String value) {

        // Stored as a Crashlytics custom key, so a later value for the same name replaces the
        // earlier one.
        FirebaseCrashlytics.getInstance().setCustomKey(name, value);
    }
}
