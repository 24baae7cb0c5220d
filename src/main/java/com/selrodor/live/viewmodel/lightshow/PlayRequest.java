/*
 * Holds an audio URL with its volume, start time and duration, built alongside a prefetch of the
 * same URL.
 */
package com.selrodor.live.viewmodel.lightshow;

import androidx.annotation.NonNull;

public final class PlayRequest extends CUELightShowRequest {

    @NonNull
    public final String url;
    public final float  volume;
    public final long   startTime;
    public final long   duration;

    public PlayRequest(@NonNull String url, float vol, long startTime, long duration) {
        super(9);
        this.url = url;
        this.volume = vol;
        this.startTime = startTime;
        this.duration = duration;
    }
}
