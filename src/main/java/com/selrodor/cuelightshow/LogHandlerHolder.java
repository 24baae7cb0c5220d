/*
 * Keeps one nullable Kotlin String-to-Unit callback in a static field that every caller shares.
 * The getter and setter on INSTANCE read and replace that same field.
 */
package com.selrodor.cuelightshow;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LogHandlerHolder {
    public static @Nullable Function1<? super String, Unit> logHandler = null;
    @NotNull
    public static final LogHandlerHolder INSTANCE = new LogHandlerHolder();

    /**
     * The generic cast is erased, so no check happens at runtime.
     */
    @SuppressWarnings("unchecked")
    public final @Nullable Function1<String, Unit> getLogHandler() {
        return (Function1<String, Unit>) logHandler;
    }

    public final void setLogHandler(@Nullable Function1<? super String, Unit> logHandler) {
        LogHandlerHolder.logHandler = logHandler;
    }
}
