/*
 * Turns live-mode Flash actions into light show requests while keeping state between calls: the
 * strobe period, the color transition time, the color cycle frequency and the last chosen
 * background color. Setting actions scale the Flash intensity by 1000 and store the result. Then,
 * where the needed state is present, they return a strobe or color request built from the stored
 * values. Torch and strobe starts pass through FlashConfirmationController, which accepts a first
 * start and rejects repeats with an empty array. If no repeat arrives within three seconds, the
 * controller itself sends strobe off and torch off. Color changes become a cycle through black
 * while the cycle frequency is positive, or a plain transition otherwise.
 */
package com.selrodor.live.viewmodel.lightshow;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.utils.cue.CUELogger;
import com.selrodor.live.utils.cue.LightShowUtils;
import com.selrodor.live.utils.cue.ObjectAnimatorUtils;

public class LiveModeProcessor extends LightShowFlashProcessor {

    public static final String TAG = "LiveModeProcessor";
    /**
     * Milliseconds after an accepted torch or strobe start before both are forced off, unless a
     * repeated start confirms it first.
     */
    public static final long FLASH_CONFIRMATION_TIMEOUT = 3000;

    /**
     * Strobe period in ms, 50 by default. LIVE_STROBE_CYCLE_PERIOD replaces it, and when it is not
     * positive a strobe start skips the confirmation gate.
     */
    public int mStrobeCycleTime = 50;
    /**
     * Color transition time in ms, capped by getColorTransitionTime at the cycle frequency before
     * use.
     */
    public long mColorTransitionTime = 10;
    /**
     * Color cycle frequency in ms; 0 means no cycling, and any positive value makes color changes
     * cycle through black.
     */
    public long mColorDisplayCycleFrequency = 0;

    /**
     * Last background color chosen. It stays null until the first
     * LIGHTSHOW_BACKGROUND_COLOR_TRANSITION, and while it is null the two color setting actions
     * build no request.
     */
    @Nullable
    public Integer mReferenceColor;

    /**
     * The Handler uses the no-argument constructor, so it binds to the Looper of the thread that
     * builds this processor, and its timeout runs on that thread.
     */
    public final FlashConfirmationController mFlashController = new FlashConfirmationController();

    public LiveModeProcessor(@NonNull LightShowFlashController.OnLightShowActionListener listener) {
        super(listener);
    }

    @Override
    public int getMode() {
        return 5;
    }

    @Nullable
    @Override
    @SuppressWarnings({"MagicConstant", "UnnecessaryLocalVariable"})
    public CUELightShowRequest[] prepareRequest(@NonNull Flash action) {

        final short type = action.getType();

        CUELogger.INSTANCE.d(TAG, "Flash " + type + " [" + action.getStartTime() + "]", null);

        final long duration = action.getDuration();

        switch (type) {

            case LightShowUtils.LIGHTSHOW_VIBRATE:
                return new CUELightShowRequest[]{
                        new VibrateRequest()
                };

            case LightShowUtils.LIVE_TORCH_ON:
                CUELogger.INSTANCE.d(TAG, "LIVE_TORCH_ON", null);
                // A start is accepted only when none is pending. A repeat inside the window
                // confirms the earlier one and yields an empty array, not null, so no torch
                // request is returned.
                if (!mFlashController.setTorchOn(FlashConfirmationController.MODE_TORCH, true)) {
                    return new CUELightShowRequest[0];
                }
                return new CUELightShowRequest[]{
                        StrobeRequest.OFF /* first turn strobe off, then torch on */,
                        TorchRequest.ON
                };

            case LightShowUtils.LIVE_TORCH_OFF:
                CUELogger.INSTANCE.d(TAG, "LIVE_TORCH_OFF", null);
                // Switching off is always accepted and clears any pending timeout, so the return
                // value is ignored.
                mFlashController.setTorchOn(FlashConfirmationController.MODE_NONE, false);
                return new CUELightShowRequest[]{
                        StrobeRequest.OFF /* first turn strobe off, then torch off */,
                        TorchRequest.OFF
                };

            case LightShowUtils.LIVE_STROBE_ON:
                CUELogger.INSTANCE.d(TAG, "LIVE_STROBE_ON", null);
                // A period of 0 or less is passed as switched off, so the controller resets and
                // accepts the start.
                if (!mFlashController.setTorchOn(FlashConfirmationController.MODE_STROBE,
                                                  mStrobeCycleTime > 0)) {
                    return new CUELightShowRequest[0];
                }
                // With a null duration the constructor's period check is skipped, so any stored
                // period is accepted.
                return new CUELightShowRequest[]{
                        new StrobeRequest( // using mStrobeCycleTime as period
                            true,
                            null,
                            mStrobeCycleTime,
                            null)
                };

                case LightShowUtils.LIVE_STROBE_CYCLE_PERIOD: {
                    // Intensity is scaled by 1000 and truncated; for example, 0.25 becomes 250 ms.
                    mStrobeCycleTime = (int) (1000 * action.getIntensity());
                    CUELogger.INSTANCE.d(TAG, "LIVE_STROBE_CYCLE_PERIOD: " + mStrobeCycleTime, null);

                    // on, delay and duration stay null, and the null duration skips the period
                    // check.
                    return new CUELightShowRequest[]{
                            new StrobeRequest( // update strobe period only
                                    null,
                                    null,
                                    mStrobeCycleTime,
                                    null)
                    };
                }

            case LightShowUtils.LIVE_COLOR_TRANSITION_DELAY: {
                // The value is stored even when no request follows, so the next color action uses
                // the new time.
                mColorTransitionTime = (long) (1000 * action.getIntensity());

                CUELogger.INSTANCE.d(TAG, "LIVE_COLOR_TRANSITION_DELAY: " + mColorTransitionTime, null);

                // Only a running cycle with a known color is restarted; otherwise the case breaks
                // and the method returns null.
                if (mReferenceColor != null) {
                    if (mColorDisplayCycleFrequency > 0) {
                        final ObjectAnimatorUtils.Animation animation = getCycleAnimation(true);
                        return new CUELightShowRequest[]{
                            new ColorRequest(animation, true)
                        };
                    }
                }
            }
            break;


            case LightShowUtils.LIVE_COLOR_CYCLE: {
                // Saved before the overwrite, so the branches below know whether cycling was
                // already running and at what frequency.
                final long previousFrequency = mColorDisplayCycleFrequency;
                boolean isCyclingPreviously = previousFrequency != 0;
                mColorDisplayCycleFrequency = (long) (1000 * action.getIntensity());
                CUELogger.INSTANCE.d(TAG, "LIVE_COLOR_CYCLE: frequency=" + mColorDisplayCycleFrequency
                        + " color=" + mReferenceColor, null);

                final Integer previousColor = mReferenceColor;
                // Without a reference color the new frequency is still stored, but no request is
                // built.
                if (previousColor == null) {
                    break;
                }

                if (mColorDisplayCycleFrequency > 0) {
                    // If cycling was already on, the new cycle runs from black to the color; from
                    // a stopped state it runs from the color to black.
                    final ObjectAnimatorUtils.Animation animation = getCycleAnimation(isCyclingPreviously);
                    return new CUELightShowRequest[]{
                            new ColorRequest(animation, true)
                    };
                } else {
                    // Cycling stopped: the animation holds the color, with the same from and to
                    // values, and is built with the previous frequency and false as its last
                    // argument.
                    final ObjectAnimatorUtils.Animation animation =
                        new ObjectAnimatorUtils.Animation(
                                previousColor,
                                previousColor,
                                getColorTransitionTime(),
                                previousFrequency,
                                false);
                    return new CUELightShowRequest[]{
                        new ColorRequest(animation)
                    };
                }
            }

            case LightShowUtils.LIGHTSHOW_BACKGROUND_COLOR_TRANSITION:
            {
                CUELogger.INSTANCE.d(TAG, "LIGHTSHOW_BACKGROUND_COLOR_TRANSITION: " + duration, null);
                final int[] screenColors = action.getColors();
                if (screenColors == null) return null; // no colors to pick a random from

                final int nextColor = LightShowUtils.getNextColor(screenColors, action.getProbabilities());

                // store for later
                mReferenceColor = nextColor;

                // With cycling on, the new color joins the cycle, starting from black.
                if (mColorDisplayCycleFrequency > 0) {
                    final ObjectAnimatorUtils.Animation animation = getCycleAnimation(true);
                    return new CUELightShowRequest[]{
                            new ColorRequest(animation, true)
                    };
                } else {
                    CUELogger.INSTANCE.d(TAG, "Set color from # >> " + mColorTransitionTime, null);
                    return new CUELightShowRequest[]{
                        new ColorRequest(new ObjectAnimatorUtils.Animation(null, /* infer from current color */
                                nextColor,
                                getColorTransitionTime()))
                    };
                }
            }
            default: {
                CUELogger.INSTANCE.w(TAG, "Flash " + type + " is not handled", null);
                return null;
            }
        }
        // Reached only through the break statements, when a setting action had no request to
        // build.
        return null;
    }

    @NonNull
    public final ObjectAnimatorUtils.Animation getCycleAnimation(boolean shouldAnimateFromBlack) {
        // Every caller sets or checks mReferenceColor first; reaching here with none set throws
        // IllegalStateException.
        final Integer color = mReferenceColor;
        if (color == null) {
            throw new IllegalStateException("Can't set animations without reference color set");
        }

        // true animates from black to the color, false from the color to black, at the current
        // cycle frequency.
        final int from = shouldAnimateFromBlack ? Color.BLACK : color;
        final int to   = shouldAnimateFromBlack ? color : Color.BLACK;
        return new ObjectAnimatorUtils.Animation(
                from,
                to,
                getColorTransitionTime(),
                mColorDisplayCycleFrequency,
                true);
    }

    /**
     * Gates starts per mode: the first start is accepted and arms the timeout; a repeat while
     * armed is rejected and cancels the timeout, which confirms the start. Changing mode or
     * switching off clears the pending state.
     */
    @SuppressLint("HandlerLeak")
    public class FlashConfirmationController extends Handler {

        /**
         * Which output a start refers to; MODE_NONE is used when switching off.
         */
        public static final int MODE_NONE   = 0;
        public static final int MODE_TORCH  = 1;
        public static final int MODE_STROBE = 2;

        public static final int MSG_FLASH_CONFIRMATION_TIMEOUT = 1;

        /**
         * Mode of the last accepted start; a start in another mode discards the pending state.
         */
        public int mMode = MODE_NONE;
        /**
         * True from an accepted start until reset. While it is true, every further start in the
         * same mode is rejected, even after the timeout was cancelled.
         */
        public boolean mAwaitingConfirmation = false;


        /**
         * Returns whether the start should go out. Example: a torch start sets the awaiting flag,
         * queues the timeout and returns true. A second torch start before 3000 ms removes the
         * timeout and returns false. Later torch starts also return false until an off or a mode
         * change resets the state.
         */
        public boolean setTorchOn(int newMode, boolean torchOn) {

            CUELogger.INSTANCE.d(TAG, "confirmation: previous mode=" + mMode + " await=" + mAwaitingConfirmation, null);
            CUELogger.INSTANCE.d(TAG, "confirmation: new mode=" + newMode + " await=" + mAwaitingConfirmation + " on=" + torchOn, null);

            if (mMode != newMode) {
                // mode changed, drop any pending confirmation
                reset();
            }

            if (!torchOn) {
                // device is not on, allow for further request
                reset();
                return true;
            }

            // Set only on the on path; the off path returns above and leaves mMode unchanged.
            mMode = newMode;
            if (!mAwaitingConfirmation) {
                mAwaitingConfirmation = true;
                // Unless a repeat or a reset cancels it in time, the timeout turns both strobe and
                // torch off.
                sendEmptyMessageDelayed(MSG_FLASH_CONFIRMATION_TIMEOUT, FLASH_CONFIRMATION_TIMEOUT);
                return true;
            } else {
                // this is duplicate request till timed handler is not executed.
                removeCallbacksAndMessages(null);
            }
            return false;
        }

        public final void reset() {
            CUELogger.INSTANCE.d(TAG, "confirmation: reset", null);
            // Passing null removes every queued callback and message of this handler, including
            // the timeout.
            removeCallbacksAndMessages(null);
            mAwaitingConfirmation = false;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FLASH_CONFIRMATION_TIMEOUT:
                    reset();
                    // Clears the state first, then turns strobe and torch off through the
                    // processor's sendRequests, in that order.
                    sendRequests(new CUELightShowRequest[]{StrobeRequest.OFF, TorchRequest.OFF});
                    break;
            }
        }
    }


    /**
     * Takes the smaller of frequency and transition time; for example, frequency 500 with
     * transition 10 gives 10, and frequency 5 gives 5.
     */
    @IntRange(from = 0)
    public final long getColorTransitionTime() {
        // caps the transition time at the cycle frequency
        return Math.min(mColorDisplayCycleFrequency, mColorTransitionTime);
    }
}
