/*
 * Turns one JSON object from the engine into an immutable value holding mode, raw indices and
 * latency. parse is the only way to build one: it reads the fields leniently and reports text that
 * is not a JSON object as an unchecked exception.
 */
package com.selrodor.engine;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trigger decoded by the engine: {"mode":0,"raw-indices":"2.35.1","latency":800}.
 */
@Keep
public class CUETrigger {
    private final int mode;
    @Nullable
    private final String rawIndices;
    private final double latency;

    private CUETrigger(int mode, @Nullable String rawIndices, double latency) {
        this.mode = mode;
        this.rawIndices = rawIndices;
        this.latency = latency;
    }

    /**
     * @throws IllegalArgumentException if json is not a JSON object
     */
    @NonNull
    public static CUETrigger parse(@NonNull String json) {
        try {
            JSONObject o = new JSONObject(json);
            // isNull is checked first because getString would turn a JSON null into the text
            // "null"; a missing key also gives null here.
            String raw = o.isNull("raw-indices") ? null : o.getString("raw-indices");
            // optInt gives 0 for a missing or non-numeric mode, so such input reads as mode 0; a
            // missing latency also becomes 0.
            return new CUETrigger(o.optInt("mode"), raw, o.optDouble("latency", 0));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a trigger: " + json, e);
        }
    }

    /** 0 trigger, 1 live, 2 LL, data or message */
    public int getMode() {
        return mode;
    }

    @Nullable
    public String getRawIndices() {
        return rawIndices;
    }

    /** milliseconds from the start of the signal to its decode */
    public double getLatency() {
        return latency;
    }
}
