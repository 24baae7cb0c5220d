package com.selrodor.live.viewmodel.lightshow;

import android.view.animation.Animation;

import androidx.annotation.Nullable;

/**
 * Request of type 8 for an image; url and animation may both be null.
 */
public final class ImageRequest extends CUELightShowRequest {
    @Nullable
    public final String url;
    @Nullable
    public final Animation animation;
    public final boolean visibilityAfter;

    public ImageRequest(@Nullable String url, @Nullable Animation animation, boolean visibilityAfter) {
        super(8);
        this.url = url;
        this.animation = animation;
        this.visibilityAfter = visibilityAfter;
    }
}
