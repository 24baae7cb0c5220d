package com.selrodor.live.viewmodel.lightshow;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.utils.cue.CUELogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Routes flashes to the processor for their mode (2 light show, 5 live mode) and keeps state from
 * skipped light show flashes for replay.
 */
public class LightShowFlashController {

    public static final String TAG = LightShowFlashController.class.getSimpleName();
    // Light show and live mode processor types
    public static final int[] FLASH_PROCESSORS = {
            2,
            5,
    };

    /**
     * Only request types 7, 8, 9 and 10 are kept or resent for skipped flashes.
     */
    public static final Set<Integer> LIGHTSHOW_RECOVERY_STATE_TYPES;

    static {
        Set<Integer> restoreStates = new HashSet<>();
        restoreStates.add(7);
        restoreStates.add(8);
        restoreStates.add(10);
        restoreStates.add(9);
        LIGHTSHOW_RECOVERY_STATE_TYPES = Collections.unmodifiableSet(restoreStates);
    }

    public SparseArray<CUELightShowRequest> mRestoreState = new SparseArray<>();
    public final SparseArray<LightShowFlashProcessor> mFlashProcessors = new SparseArray<>();
    @NonNull
    public final OnLightShowActionListener mListener;

    public LightShowFlashController(@NonNull OnLightShowActionListener listener) {
        mListener = listener;

        for (int processorType : FLASH_PROCESSORS) {
            LightShowFlashProcessor processor = LightShowFlashProcessor.create(processorType, listener);
            mFlashProcessors.put(processorType, processor);
        }
    }

    /**
     * Sends each kept request once in set iteration order, then forgets all of them, so a second
     * call sends nothing.
     */
    public synchronized void recover() { // MainThread
        for (Integer stateType : LIGHTSHOW_RECOVERY_STATE_TYPES) {
            CUELightShowRequest state = mRestoreState.get(stateType);
            if (state == null) {
                continue;
            }

            CUELogger.INSTANCE.i(TAG, "Recovering flash: " + state.type, null);
            mListener.onLightShowRequest(state);
        }


        mRestoreState.clear();
    }

    public synchronized void processSkippedFlash(int mode, @NonNull Flash flash) { // MainThread
        // Only light show mode collects skipped state; other modes are ignored here.
        if (mode != 2) {
            return;
        }

        LightShowFlashProcessor processor = mFlashProcessors.get(mode);
        if (processor == null) {
            return;
        }

        CUELightShowRequest[] states = processor.prepareRequest(flash);
        if (states == null) {
            return;
        }

        for (CUELightShowRequest state : states) {
            if (!LIGHTSHOW_RECOVERY_STATE_TYPES.contains(state.type)) {
                continue;
            }

            // Type 10 is sent right away, the others are kept for recovery
            if (state.type != 10) {
                // Only the latest request of each type is kept, so the replay matches the state
                // the show would have reached.
                mRestoreState.put(state.type, state);
            } else {
                mListener.onLightShowRequest(state);
            }
        }
    }



    public synchronized void processFlash(int mode, @NonNull Flash flash) { // MainThread
        LightShowFlashProcessor processor = mFlashProcessors.get(mode);
        // A mode with no processor is ignored.
        if (processor == null) {
            return;
        }

        processor.processRequest(flash);
    }

    public interface OnLightShowActionListener {
        void onLightShowRequest(@Nullable CUELightShowRequest state);
    }
}
