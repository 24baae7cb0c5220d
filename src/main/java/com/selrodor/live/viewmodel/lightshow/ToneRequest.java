/*
 * Immutable: the type is fixed at 11 and tid cannot change after construction.
 */
package com.selrodor.live.viewmodel.lightshow;

/**
 * Request of type 11 carrying the flash extension as tid.
 */
public final class ToneRequest extends CUELightShowRequest {

    public final int tid;

    public ToneRequest(int tid) {
        super(11);
        this.tid = tid;
    }
}
