/*
 * Declares the analytics contract: logging events and errors, setting key-value breadcrumbs,
 * reporting JSON parse failures, and registering or unregistering receivers that get what is
 * logged.
 */
package com.selrodor.live.analytics;

import org.jetbrains.annotations.NotNull;

public interface AnalyticsLogger {

    void logEvent(@NotNull CUEAnalyticsEvent e);

    void logError(@NotNull String errorMessage);

    void logError(@NotNull String errorMessage, @NotNull Throwable t);

    void setBreadcrumb(@NotNull String key, @NotNull String param);

    <T extends CUEAnalyticsReceiver> void register(@NotNull T receiver);

    <T extends CUEAnalyticsReceiver> void unregister(@NotNull T receiver);

    void logJsonParseException(@NotNull String message, @NotNull Throwable throwable);

}
