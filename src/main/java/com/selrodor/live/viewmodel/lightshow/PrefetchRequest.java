/*
 * Holds one URL to fetch ahead, for the prefetch types and before playback.
 */
package com.selrodor.live.viewmodel.lightshow;

import androidx.annotation.NonNull;

public final class PrefetchRequest extends CUELightShowRequest {

    @NonNull
    public final String url;

    public PrefetchRequest(@NonNull String url) {
        super(10);
        this.url = url;
    }
}
