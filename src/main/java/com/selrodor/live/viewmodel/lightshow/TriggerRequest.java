/*
 * Carries a trigger string, built by the processor from an extension number's decimal text.
 */
package com.selrodor.live.viewmodel.lightshow;

import androidx.annotation.NonNull;

public final class TriggerRequest extends CUELightShowRequest {

    public final String trigger;

    public TriggerRequest(@NonNull String trigger) {
        super(4);
        this.trigger = trigger;
    }
}
