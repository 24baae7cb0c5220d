/*
 * Base of the light show requests: each subclass fixes its type number in its constructor and adds
 * its own final fields.
 */
package com.selrodor.live.viewmodel.lightshow;

/**
 * One thing for the light show screen to carry out. The type tells the kinds apart: 1 torch,
 * 2 strobe, 3 vibrate, 4 trigger, 5 score, 6 link, 7 color, 8 image, 9 play, 10 prefetch,
 * 11 tone, 12 screen strobe.
 */
public abstract class CUELightShowRequest {

    public final int type;

    public CUELightShowRequest(int type) {
        this.type = type;
    }
}
