/*
 * Turns one timed Flash action into the array of light show requests that carry it out, choosing
 * by the action's type. Each call depends only on the Flash passed in, and the class keeps no
 * state of its own. A null result means there is nothing to do: an empty URL, missing colors or
 * extension, or a type that no case handles. Where an array holds more than one request, the array
 * order follows the steps, for example strobe off before torch on, or prefetch before playback.
 */
package com.selrodor.live.viewmodel.lightshow;

import android.net.Uri;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.utils.cue.CUELogger;
import com.selrodor.live.utils.cue.LightShowUtils;
import com.selrodor.live.utils.cue.ObjectAnimatorUtils;

public class LightShowProcessor extends LightShowFlashProcessor{

    public static final String TAG = "LightShowProcessor";

    public LightShowProcessor(@NonNull LightShowFlashController.OnLightShowActionListener listener) {
        super(listener);
    }

    @Override
    public int getMode() {
        return 2;
    }


    @Nullable
    @Override
    @SuppressWarnings({"MagicConstant", "UnnecessaryLocalVariable"})
    public CUELightShowRequest[] prepareRequest(@NonNull Flash action) {

        // The type alone picks the branch; unknown values reach the default case, which logs a
        // warning and returns null.
        final short type = action.getType();

        CUELogger.INSTANCE.d(TAG, "Flash " + type + " [" + action.getStartTime() + "]", null);
        String url;

        // Read once and reused as the fade length, torch time, strobe length or color transition
        // time, depending on the type.
        final long duration = action.getDuration();

        switch (type) {

            // The three image types share one branch and build the same fade-in request from the
            // action's URL.
            case LightShowUtils.LIGHTSHOW_SET:
            case LightShowUtils.LIGHTSHOW_SET_IMAGE_GIF:
            case LightShowUtils.LIGHTSHOW_DOWNLOAD_AND_SET:

                url = action.getUrl();

                // TextUtils.isEmpty is true for null as well as for a zero-length string, so a
                // missing URL yields null rather than a request.
                if (!TextUtils.isEmpty(url)) {
                    CUELogger.INSTANCE.d(TAG, "Download and set " + url + " within " + duration, null);
                    // Alpha goes from 0 to 1 over duration milliseconds; setFillAfter(true) keeps
                    // the view fully opaque once the animation ends instead of snapping back.
                    final Animation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(duration);
                    animation.setFillAfter(true);
                    return new CUELightShowRequest[]{
                            new ImageRequest(url, animation, true)
                    };
                }
                return null;

            // Same fade-in as the image branch but with no URL, so only the animation and the true
            // flag are carried.
            case LightShowUtils.LIGHTSHOW_BACKGROUND_FADE_IN:
                CUELogger.INSTANCE.d(TAG, "Flash color fade in " + duration, null);
                final Animation animation = new AlphaAnimation(0, 1);
                animation.setDuration(duration);
                animation.setFillAfter(true);
                return new CUELightShowRequest[]{
                        new ImageRequest(null, animation, true)
                };

            case LightShowUtils.LIGHTSHOW_BACKGROUND_FADE_OUT:
                CUELogger.INSTANCE.d(TAG, "Flash color fade out " + duration, null);
                // Reverse of the fade-in: alpha goes from 1 to 0 and is held at 0 afterwards by
                // fillAfter, and the flag passed is false here.
                final Animation animation2 = new AlphaAnimation(1, 0);
                animation2.setDuration(duration);
                animation2.setFillAfter(true);
                return new CUELightShowRequest[]{
                        new ImageRequest(null, animation2, false)
                };

            // The torch stays on for the Flash's duration; for example, 500 becomes a TorchRequest
            // with a duration of 500.
            case LightShowUtils.LIGHTSHOW_TORCH_ON_DURATION:
                CUELogger.INSTANCE.d(TAG, "LIGHTSHOW_TORCH_ON_DURATION: duration=" + duration, null);
                return new CUELightShowRequest[]{
                        new TorchRequest(true, duration)
                };

                // Vibration is placed first in the array, then the torch timed by the duration.
                case LightShowUtils.LIGHTSHOW_TORCH_VIBRATE:
                return new CUELightShowRequest[]{
                        new VibrateRequest(),
                        new TorchRequest(true, duration)
                };

            // The shared ON instance has on set to true and a null duration, so no end time is
            // attached.
            case LightShowUtils.LIGHTSHOW_TORCH_ON:
                return new CUELightShowRequest[]{
                        TorchRequest.ON
                };

            case LightShowUtils.LIGHTSHOW_VIBRATE:
                return new CUELightShowRequest[]{
                        new VibrateRequest()
                };

            case LightShowUtils.LIGHTSHOW_TORCH_OFF:
                return new CUELightShowRequest[]{
                        TorchRequest.OFF
                };

            // ONCE comes from the two-argument StrobeRequest constructor with 100 ms, which gives
            // delay 0, period 50 and duration 100.
            case LightShowUtils.LIGHTSHOW_STROBE_ONCE:
                return new CUELightShowRequest[]{
                        StrobeRequest.ONCE
                };

            // The two-argument StrobeRequest fixes a 50 ms period, so a duration under 50 ms,
            // other than INFINITE, throws IllegalArgumentException here.
            case LightShowUtils.LIGHTSHOW_STROBE:
                // For example, a duration of 2000 yields a 2000 ms strobe with 50 ms cycles and no
                // delay.
                CUELogger.INSTANCE.d(TAG, "LIGHTSHOW_STROBE: duration=" + duration, null);
                return new CUELightShowRequest[]{
                        new StrobeRequest(true, duration)
                };

            case LightShowUtils.LIGHTSHOW_END_STROBE:
                return new CUELightShowRequest[]{
                        StrobeRequest.OFF
                };

            case LightShowUtils.LIVE_TORCH_ON:
                CUELogger.INSTANCE.d(TAG, "LIVE_TORCH_ON", null);
                return new CUELightShowRequest[]{
                        StrobeRequest.OFF /* first turn strobe off, then torch on */,
                        TorchRequest.ON
                };

            case LightShowUtils.LIVE_TORCH_OFF:
                CUELogger.INSTANCE.d(TAG, "LIVE_TORCH_OFF", null);
                return new CUELightShowRequest[]{
                        StrobeRequest.OFF /* first turn strobe off, then torch off */,
                        TorchRequest.OFF
                };

            // ON carries only on set to true; delay, period and duration stay null.
            case LightShowUtils.LIVE_STROBE_ON:
                CUELogger.INSTANCE.d(TAG, "LIVE_STROBE_ON", null);
                return new CUELightShowRequest[]{
                        StrobeRequest.ON
                };

            case LightShowUtils.LIGHTSHOW_BACKGROUND_COLOR_TRANSITION:

                CUELogger.INSTANCE.d(TAG, "LIGHTSHOW_BACKGROUND_COLOR_TRANSITION: " + duration, null);
                final int[] screenColors = action.getColors();
                if (screenColors == null) return null; // no colors to pick a random from

                // The chosen color becomes the animation target, and duration sets the transition
                // length.
                final int nextColor = LightShowUtils.getNextColor(screenColors, action.getProbabilities());

                return new CUELightShowRequest[]{
                    new ColorRequest(new ObjectAnimatorUtils.Animation(null /* infer from current color */,
                                                                       nextColor,
                                                                       duration))
                };

            case LightShowUtils.LIGHTSHOW_SCREEN_STROBE:
                // Delegates to the helper, which also returns null when the action has no colors.
                return createScreenStrobeRequest(duration, action);

            // Both prefetch types only fetch the URL ahead of time and need a non-empty URL.
            case LightShowUtils.LIGHTSHOW_PREFETCH:
            case LightShowUtils.LIGHTSHOW_PREFETCH_IMAGE_GIF:
                url = action.getUrl();
                if (TextUtils.isEmpty(url)) {
                    return null;
                }
                return new CUELightShowRequest[]{
                        new PrefetchRequest(url)
                };

            // Two requests for the same URL: a prefetch first, then playback with the action's
            // volume, start time and duration.
            case LightShowUtils.LIGHTSHOW_PLAY_MP3:
                url = action.getUrl();
                if (TextUtils.isEmpty(url)) {
                    return null;
                }
                return new CUELightShowRequest[]{
                        new PrefetchRequest(url),
                        new PlayRequest(url,
                                        action.getVolume(),
                                        action.getStartTime(),
                                        action.getDuration())};

            // Uri.parse does not validate its input, so any non-empty string becomes a
            // LinkRequest; false means no dialog.
            case LightShowUtils.LIGHTSHOW_OPEN_URL:
                url = action.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    return new CUELightShowRequest[]{
                            new LinkRequest(Uri.parse(url), false)
                    };
                }
                return null;

            // Same as LIGHTSHOW_OPEN_URL except that showDialog is true.
            case LightShowUtils.LIGHTSHOW_OPEN_URL_DIALOG:
                url = action.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    return new CUELightShowRequest[]{
                            new LinkRequest(Uri.parse(url),
                                            true)
                    };
                }
                return null;

            case LightShowUtils.LIGHTSHOW_SCORE:
                // The extension is boxed; a null extension means no score state, and the case
                // returns null.
                final Integer state = action.getExtension();
                if (state != null) {
                    return new CUELightShowRequest[]{
                            new ScoreRequest(state)
                    };
                }
                return null;


            // Builds the same PrefetchRequest as the prefetch types above, under its own type.
            case LightShowUtils.LIGHTSHOW_PREFETCH_MP3:
                url = action.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    return new CUELightShowRequest[]{
                            new PrefetchRequest(url)
                    };
                }
                return null;
            case LightShowUtils.LIGHTSHOW_EXTENSION:
                // The same extension value is read here as a tone id and in LIGHTSHOW_UPN as a
                // trigger.
                Integer tid = action.getExtension();
                CUELogger.INSTANCE.d(TAG, "Extension: " + tid, null);
                if (tid != null) {
                    return new CUELightShowRequest[]{
                            new ToneRequest(tid)
                    };
                }
                return null;
            case LightShowUtils.LIGHTSHOW_UPN:
                // tid was declared in the case above; switch cases share one scope, so it is
                // assigned again here before use.
                tid = action.getExtension();
                CUELogger.INSTANCE.d(TAG, "Extension: " + tid, null);
                if (tid != null) {
                    // The trigger is the decimal text of the extension; for example, 42 becomes
                    // "42".
                    return new CUELightShowRequest[]{
                        new TriggerRequest(Integer.toString(tid))
                    };
                }
                return null;
            default: {
                CUELogger.INSTANCE.w(TAG, "Flash " + type + " is not handled", null);
                return null;
            }
        }
    }

    /**
     * Builds a screen strobe request from the flash colors and probabilities.
     */
    @Nullable
    public final CUELightShowRequest[] createScreenStrobeRequest(final long duration, Flash action) {
        // Logs first, then reads the colors; the duration is passed on boxed as a Long.
        CUELogger.INSTANCE.d(TAG, "LIGHTSHOW_SCREEN_STROBE: " + duration, null);

        final int[] screenColors = action.getColors();
        // Without colors there is nothing to strobe through, so no request is built.
        if (screenColors == null) return null;
        // Probabilities are not checked here and are passed on as read, along with the colors
        // array itself.
        final float[] screenProbabilities = action.getProbabilities();
        return new CUELightShowRequest[]{
            new ScreenStrobeRequest(duration, action.getStartTime(), screenColors, screenProbabilities)
        };

    }

}
