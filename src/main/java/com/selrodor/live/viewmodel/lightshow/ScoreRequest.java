/*
 * Immutable once made, since both type and state are final.
 */
package com.selrodor.live.viewmodel.lightshow;

/**
 * Request of type 5 for the show's score contest; state is the flash extension.
 */
public final class ScoreRequest extends CUELightShowRequest {

    public final int state;

    public ScoreRequest(int state) {
        super(5);
        this.state = state;
    }
}
