/*
 * Implements AnalyticsLogger by turning each event, error and breadcrumb into an in-app broadcast,
 * after first writing a line to CUELogger. CUEAnalyticsReceiver subclasses registered through
 * register pick those broadcasts up. JSON parse failures skip the broadcast and go straight to
 * Sentry. Every instance method works through the context field, so clear must come last. The
 * static helpers each build a one-shot instance around the given Context, make one call and then
 * clear it.
 */
package com.selrodor.live.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.utils.cue.CUELogger;

import io.sentry.Sentry;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CUEAnalytics implements AnalyticsLogger {

    public static final String TAG = "CUEAnalytics";

    public static final String ACTION_ERROR = "com.selrodor.live.analytics.TRACK_ERROR";
    public static final String ACTION_TRACK = "com.selrodor.live.analytics.TRACK_EVENT";
    public static final String ACTION_BREADCRUMB = "com.selrodor.live.analytics.SET_BREADCRUMB";

    public static final String EXTRA_EVENT_NAME = "cue:analytics:name";
    public static final String EXTRA_ERROR_THROWABLE = "cue:error:throwable";
    public static final String EXTRA_ERROR_MESSAGE = "cue:error:message";

    /**
     * Set by the constructor and nulled by clear; every instance method dereferences it, so an
     * instance must not be used after clear.
     */
    public Context context;

    public CUEAnalytics(Context context) {
        this.context = context;
    }

    @Override
    public void logEvent(@NonNull CUEAnalyticsEvent e) {
        CUELogger.INSTANCE.i(TAG,"Event: " + e.getName(),null);
        Intent intent = new Intent(ACTION_TRACK);
        intent.putExtra(EXTRA_EVENT_NAME, e.getName());
        Map<String, String> params = e.getParams();
        // Each param becomes its own top-level extra beside EXTRA_EVENT_NAME, and
        // CUEAnalyticsReceiver removes that key to get the params back. For example, {stars=5} on
        // event rating yields extras cue:analytics:name=rating and stars=5.
        for (String key : params.keySet()) {
            intent.putExtra(key, params.get(key));
        }
        // Restricting the package keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void logError(@NonNull String errorMessage) {
        logError(errorMessage, null);
    }

    @Override
    public void logError(@NonNull String errorMessage, @Nullable Throwable t) {
        CUELogger.INSTANCE.e(TAG,errorMessage,t);
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        // Throwable is Serializable, so this uses the Serializable overload, and the receiver
        // reads it back with getSerializableExtra; a null t arrives as null.
        intent.putExtra(EXTRA_ERROR_THROWABLE, t);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void setBreadcrumb(@NonNull String key, @Nullable String param) {
        CUELogger.INSTANCE.i(TAG,"Breadcrumb: " + key + "=" + param,null);
        Intent intent = new Intent(ACTION_BREADCRUMB);
        // The breadcrumb key is used directly as the extra key, with no fixed name, so the
        // receiver forwards every extra of this action as a breadcrumb.
        intent.putExtra(key, param);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public <T extends CUEAnalyticsReceiver> void register(@NonNull T receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TRACK);
        intentFilter.addAction(ACTION_ERROR);
        intentFilter.addAction(ACTION_BREADCRUMB);
        // From Android 13 a runtime receiver must be flagged as exported or not;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public <T extends CUEAnalyticsReceiver> void unregister(@NonNull T receiver) {
        // Android throws IllegalArgumentException if the receiver was not registered on this
        // context.
        context.unregisterReceiver(receiver);
    }

    @Override
    public void logJsonParseException(@NotNull String message, @NotNull Throwable throwable) {
        Sentry.captureException(new CUEJsonParseException(message, throwable));
    }

    public static void logEvent(@NonNull Context context, @NonNull CUEAnalyticsEvent e) {
        CUEAnalytics instance = new CUEAnalytics(context);
        instance.logEvent(e);
        instance.clear();
    }

    public static void logError(@NonNull Context context, @NonNull String errorMessage, @Nullable Throwable t) {
        CUEAnalytics instance = new CUEAnalytics(context);
        instance.logError(errorMessage, t);
        instance.clear();
    }

    public static void logError(@NonNull Context context, @NonNull String errorMessage) {
        CUEAnalytics instance = new CUEAnalytics(context);
        instance.logError(errorMessage);
        instance.clear();
    }

    public static void setBreadcrumb(@NonNull Context context, @NonNull String key, @Nullable String param) {
        CUEAnalytics instance = new CUEAnalytics(context);
        instance.setBreadcrumb(key, param);
        instance.clear();
    }

    public static <T extends CUEAnalyticsReceiver> void register(@NonNull Context context, @NonNull T receiver) {
        CUEAnalytics instance = new CUEAnalytics(context);
        instance.register(receiver);
        instance.clear();
    }

    public static <T extends CUEAnalyticsReceiver> void unregister(@NonNull Context context, @NonNull T receiver) {
        CUEAnalytics instance = new CUEAnalytics(context);
        instance.unregister(receiver);
        instance.clear();
    }

    public final void clear() {
        context = null;
    }

}
