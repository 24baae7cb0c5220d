package com.selrodor.live.viewmodel.lightshow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.lightshow.Flash;

/**
 * Turns a flash into zero or more UI requests; each subclass handles one mode.
 */
public abstract class LightShowFlashProcessor {

    @Nullable
    public String mSection = null;
    @NonNull
    public final LightShowFlashController.OnLightShowActionListener mListener;

    public LightShowFlashProcessor(@NonNull LightShowFlashController.OnLightShowActionListener listener) {
        mListener = listener;
    }

    public abstract int getMode();

    /**
     * Set current section
     * null value means section is not set
     */
    public void setSection(@Nullable String section) {
        mSection = section;
    }

    /**
     * Current section
     * null means section is not set
     */
    @Nullable
    public String getSection() {
        return mSection;
    }

    /**
     * Returns null when the flash yields nothing; both sending and skip handling check for that.
     */
    @Nullable
    public abstract CUELightShowRequest[] prepareRequest(@NonNull Flash flash);

    @NonNull
    public static LightShowFlashProcessor create(int lightShowType, @NonNull LightShowFlashController.OnLightShowActionListener listener) {
        switch (lightShowType) {
            case 2:
                return new LightShowProcessor(listener);

            case 5:
                return new LiveModeProcessor(listener);

            default:
                throw new IllegalArgumentException("Fail to create processor for type " + lightShowType);
        }
    }
    
    public void processRequest(@NonNull Flash flash) {
        CUELightShowRequest[] nextRequests = prepareRequest(flash);
        if (nextRequests == null) {
            return;
        }

        sendRequests(nextRequests);
    }

    public void sendRequests(@NonNull CUELightShowRequest[] nextRequests) {
        for (CUELightShowRequest req : nextRequests) {
            // Requests go out in array order, each passed synchronously to the listener.
            mListener.onLightShowRequest(req);
        }
    }
}
