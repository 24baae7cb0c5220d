/*
 * Describes a torch state change: on or off with an optional millisecond duration. ON and OFF are
 * shared instances with no duration, and INFINITE is the lowest accepted duration.
 */
package com.selrodor.live.viewmodel.lightshow;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

public final class TorchRequest extends CUELightShowRequest {

    public static final long INFINITE = -1L;

    public static TorchRequest ON = new TorchRequest(true, null);
    public static TorchRequest OFF = new TorchRequest(false, null);

    public final boolean        on;

    /**
     * Milliseconds
     */
    @Nullable
    public final Long          duration;

    public TorchRequest(boolean on, @IntRange(from = INFINITE) @Nullable Long duration) {
        super(1);
        this.on = on;
        this.duration = duration;
    }
}
