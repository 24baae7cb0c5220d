package com.selrodor.live.viewmodel.lightshow;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

public final class StrobeRequest extends CUELightShowRequest {

    public static final int                INFINITE = -1;

    public static StrobeRequest ON = new StrobeRequest(true, null, null, null);
    /**
     * ONCE: on for 100 ms with no delay and a 50 ms period.
     */
    public static StrobeRequest ONCE = new StrobeRequest(true, 100L);
    public static StrobeRequest OFF = new StrobeRequest(false, null, null, null);

    /**
     * Whether the strobe should be turned ON or OFF; may be null.
     */
    @Nullable
    public final Boolean   on;

    /**
     * Milliseconds to wait before starting.
     */
    @Nullable
    public final Integer   delay;

    /**
     * Milliseconds for which the strobe should run, or {@link #INFINITE}.
     */
    @Nullable
    public final Long      duration;

    /**
     * Milliseconds for one on/off cycle; may not exceed the duration.
     */
    @Nullable
    public final Integer   period;

    /**
     * Fixes delay at 0 and period at 50 ms, so any duration under 50 other than INFINITE throws.
     */
    public StrobeRequest(boolean on,
                  @IntRange(from = INFINITE) @Nullable Long duration) {
        this(on,
             0,
             50,
             duration);
    }

    public StrobeRequest(@Nullable Boolean on,
                  @IntRange(from = 0) @Nullable Integer delay,
                  @IntRange(from = 0) @Nullable Integer period,
                  @IntRange(from = INFINITE) @Nullable Long duration) {
        super(2);

        // Checked only when both are set and the duration is finite, so a period-only update with
        // a null duration, or an INFINITE strobe, is never rejected.
        if (period != null && duration != null && duration != INFINITE && period > duration) {
            throw new IllegalArgumentException("Period cannot be greater than the duration");
        }

        this.on = on;
        this.delay = delay;
        this.duration = duration;
        this.period = period;
    }
}
