/*
 * A single-method callback through which the engine hands over each decoded result as one JSON
 * string.
 */
package com.selrodor.engine;

import androidx.annotation.Keep;

/**
 * Receives what the engine decodes, as the JSON that {@link CUETrigger#parse} reads.
 */
@Keep
public interface CUEReceiverCallbackInterface {
    void run(String json);
}
