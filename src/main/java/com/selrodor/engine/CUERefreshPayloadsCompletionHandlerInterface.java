/*
 * A single-method callback through which the native payload refresh delivers its result string.
 */
package com.selrodor.engine;

import androidx.annotation.Keep;

/**
 * Called by the native refreshPayloads when it is done, with the payloads as JSON.
 */
@Keep
public interface CUERefreshPayloadsCompletionHandlerInterface {
    void run(String result);
}
