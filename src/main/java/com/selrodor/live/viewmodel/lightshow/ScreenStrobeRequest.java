/*
 * Holds the inputs for a screen strobe: duration and time as nullable boxed longs, plus the color
 * and probability arrays, stored as passed without copying.
 */
package com.selrodor.live.viewmodel.lightshow;

import androidx.annotation.Nullable;

public final class ScreenStrobeRequest extends CUELightShowRequest {

    @Nullable
    public final Long          duration;
    @Nullable
    public final Long          time;
    public final int[]         colors;
    public final float[]       probabilities;

    public ScreenStrobeRequest(@Nullable Long duration,
                               @Nullable Long time,
                               int[] colors,
                               float[] probabilities) {
        super(12);
        this.duration = duration;
        this.time = time;
        this.colors = colors;
        this.probabilities = probabilities;
    }

}
