/*
 * Receives the broadcasts sent by CUEAnalytics and unpacks each one into one of three abstract
 * hooks that a concrete analytics backend implements. Errors arrive with a message and throwable,
 * events with a name and a Bundle of params, and breadcrumbs key by key. Broadcasts with no action
 * or an unknown action are ignored.
 */
package com.selrodor.live.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.utils.cue.CUELogger;

import java.util.Set;

public abstract class CUEAnalyticsReceiver extends BroadcastReceiver {

    public static final String TAG = "AnalyticsReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case CUEAnalytics.ACTION_ERROR:
                final String message = intent.getStringExtra(CUEAnalytics.EXTRA_ERROR_MESSAGE);
                CUELogger.INSTANCE.i(TAG,"Error received: " + message, null);
                // Read back as Serializable because CUEAnalytics stores the throwable through that
                // overload; it is null when none was sent.
                final Throwable t = (Throwable) intent.getSerializableExtra(CUEAnalytics.EXTRA_ERROR_THROWABLE);
                logError(message, t);
                break;
            case CUEAnalytics.ACTION_TRACK:
                CUELogger.INSTANCE.i(TAG, "Analytics event received",null);
                final String eventName = intent.getStringExtra(CUEAnalytics.EXTRA_EVENT_NAME);
                // Copies the extras so removing the name leaves the intent untouched. For extras
                // {cue:analytics:name=rating, stars=5} the hook gets name rating and params
                // {stars=5}.
                Bundle params = new Bundle(intent.getExtras());
                params.remove(CUEAnalytics.EXTRA_EVENT_NAME);
                logEvent(eventName, params);
                break;
            case CUEAnalytics.ACTION_BREADCRUMB:
                final Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    break;
                }
                final Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    // A cleared breadcrumb arrives as null and is forwarded as an empty value.
                    setBreadcrumb(key, bundle.getString(key, ""));
                }
                break;
        }
    }

    public abstract void logEvent(@NonNull String name, @NonNull Bundle params);

    public abstract void setBreadcrumb(@NonNull String key, @NonNull String value);

    public abstract void logError(@NonNull String message, @Nullable Throwable t);

}
