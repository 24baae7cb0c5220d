package com.selrodor.live.viewmodel.lightshow;

import androidx.annotation.NonNull;

import com.selrodor.live.utils.cue.ObjectAnimatorUtils;

/**
 * Request of type 7 carrying a color animation; override is false unless given.
 */
public final class ColorRequest extends CUELightShowRequest {
    public final boolean override;
    @NonNull
    public final ObjectAnimatorUtils.Animation animation;

    public ColorRequest(@NonNull ObjectAnimatorUtils.Animation animation) {
        this(animation, false);
    }

    public ColorRequest(@NonNull ObjectAnimatorUtils.Animation animation, boolean override) {
        // Type 7 is a recovery type, so the latest skipped one is replayed when a show starts.
        super(7);
        this.animation = animation;
        this.override = override;
    }
}
