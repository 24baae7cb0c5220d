/*
 * Holds no data beyond its fixed type, so every instance is alike.
 */
package com.selrodor.live.viewmodel.lightshow;

/**
 * Request of type 3: one short vibration.
 */
public final class VibrateRequest extends CUELightShowRequest {

    public VibrateRequest() {
        super(3);
    }
}
