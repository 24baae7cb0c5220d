/*
 * Builds background colour animators for a View and wraps each ObjectAnimator in a
 * CycleAnimationRepeater, which is both the animator's end listener and the AnimatorController
 * handed back to callers. Callers then call start(view), which runs the first leg and tags the
 * view with the controller. When a leg ends, a repeating controller posts a task that plays the
 * next leg after mCycle ms, alternating reverse and forward, so a two-colour animation ping-pongs;
 * a non-repeating one reports its final colour to the listener. stopAt and the view tag end the
 * repetition, and everything runs on the main looper.
 */
package com.selrodor.live.utils.cue;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

import java.util.Random;

public class ObjectAnimatorUtils {
    public interface AnimatorController {
        interface OnAnimatorListener {
            void onAnimatorStopped(@ColorInt int color);
        }

        void start(@NonNull View view);
        void stopAt(@ColorInt int[] color);
        boolean isRunning();
        void setAnimatorListener(@Nullable OnAnimatorListener listener);
    }

    /**
     * Immutable description of one colour transition, where a null start means the caller's
     * default colour is used. The three-argument constructor sets cycle to 0 and repeat to false.
     */
    public static class Animation {
        @ColorInt @Nullable public final Integer start;
        @ColorInt public final int end;
        @IntRange(from = 1) public final long duration;
        @IntRange(from = 1) public final long cycle;
        public final boolean repeat;

        public Animation(@Nullable Integer start,
                         @ColorInt int end,
                         @IntRange(from = 1) long duration) {
            this(start, end, duration, 0L, false);
        }

        public Animation(@Nullable Integer start, @ColorInt int end,
                         @IntRange(from = 1) long duration,
                         @IntRange(from = 1) long cycle,
                         boolean repeat) {
            this.start = start;
            this.end = end;
            this.duration = duration;
            this.cycle = cycle;
            this.repeat = repeat;
        }
    }

    public static AnimatorController create(@NonNull View view,
                                                      @NonNull Animation animation,
                                                      @ColorInt int defaultColor) {
        // A null start resolves to defaultColor before the two-colour animator is built.
        int color = (animation.start != null) ? animation.start : defaultColor;
        return ObjectAnimatorUtils.create(view,
                color,
                animation.end,
                animation.duration,
                animation.cycle,
                animation.repeat);
    }

    public static AnimatorController createReversed(@NonNull View view,
                                                              @NonNull Animation animation,
                                                              @ColorInt int defaultColor) {
        // Resolves start the same way as create, but the animator runs from end back to the
        // resolved start.
        int start = (animation.start != null) ? animation.start : defaultColor;
        int end = animation.end;
        // Switch the start and end colors
        return ObjectAnimatorUtils.create(view,
                end,
                start,
                animation.duration,
                animation.cycle,
                animation.repeat);
    }

    @SuppressLint("RestrictedApi")
    public static AnimatorController create(View view,
                                            int[] colors,
                                            float[] weights,
                                            @IntRange(from = 0) long duration,
                                            boolean isRepeating) {
        // Precomputes 100 weighted random colours as keyframes, so one leg of length duration runs
        // through all 100 in order, and a reversed leg runs back through them.
        Integer[] randomColors = generateRandomColors(colors, weights);
        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(view,
                "backgroundColor",
                new ArgbEvaluator(),
                (Object[]) randomColors)
                .setDuration(duration);
        objectAnimator.setInterpolator(new LinearInterpolator());
        // Auto-cancel makes starting this animator cancel any other running ObjectAnimator on the
        // same view and property. The cancelled one still receives onAnimationEnd, and its cycle
        // task then finds the view tag has moved and stops.
        objectAnimator.setAutoCancel(true);
        // Here duration also serves as the pause between legs.
        CycleAnimationRepeater repeater = new CycleAnimationRepeater(objectAnimator, duration, isRepeating);
        objectAnimator.addListener(repeater);
        return repeater;
    }

    @NonNull
    public static Integer[] generateRandomColors(int[] colors, float[] weights) {
        final int MAX_COLORS = 100;
        Integer[] randomColors = new Integer[MAX_COLORS];
        // Seeding with the current time means two calls in the same millisecond produce the same
        // sequence.
        Random random = new Random(System.currentTimeMillis());
        // Each draw r picks colors[i] once r exceeds 1 minus the running sum; weights[0] is never
        // read and is left as the remainder for colors[0]. With weights {0.5, 0.3, 0.2}, r above
        // 0.8 gives colors[2], r above 0.5 gives colors[1] and anything else gives colors[0].
        // colors must be at least as long as weights.
        for (int i = 0; i < MAX_COLORS; i++) {
            float colorWeight = random.nextFloat();
            float currentWeight = 0f;
            int selectedColor = colors[0];
            // Accumulate the weights from the last color backwards
            for (int colorIndex = 0; colorIndex < weights.length - 1; colorIndex++) {
                int currentIndex = weights.length - colorIndex - 1;
                currentWeight += weights[currentIndex];
                if (colorWeight > (1f - currentWeight)) {
                    selectedColor = colors[currentIndex];
                    break;
                }
            }
            randomColors[i] = selectedColor;
        }
        return randomColors;
    }

    @SuppressLint("RestrictedApi")
    public static AnimatorController create(@NonNull View view,
                                            @ColorInt int startColor,
                                            @ColorInt int endColor,
                                            @IntRange(from = 0) long duration,
                                            @IntRange(from = 0) long cycle,
                                            boolean isRepeating) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(view,
                "backgroundColor",
                        new ArgbEvaluator(),
                        startColor,
                        endColor)
                .setDuration(duration);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.setAutoCancel(true);
        // The pause between legs is cycle minus duration, so legs begin every cycle ms; duration
        // 400 and cycle 1000 leave a 600 ms gap. With the default cycle of 0 the value is
        // negative, and the handler treats it as no delay.
        CycleAnimationRepeater repeater = new CycleAnimationRepeater(objectAnimator, cycle - duration, isRepeating);
        objectAnimator.addListener(repeater);
        return repeater;
    }

    public static class CycleAnimationRepeater extends AnimatorListenerAdapter implements AnimatorController {
        @NonNull
        public final ObjectAnimator mAnimator;
        public final Handler mCycleHandler = new Handler(Looper.getMainLooper());
        public final long mCycle;
        public final boolean mRepeat;
        // Whether the next cycle plays the animation forward (true) or in reverse (false).
        public boolean mDirection = false;
        /**
         * True from start() until a stop colour is hit, a superseded cycle task notices the tag,
         * or a non-repeating leg ends.
         */
        public boolean mIsRunning;
        /**
         * Colours at which repetition should end; null until stopAt is called.
         */
        @Nullable public int[] mStopColor;
        @Nullable public OnAnimatorListener mListener;

        public final Runnable mCycleTask = new Runnable() {
            @Override
            public void run() {
                // A pending stop colour is checked before every new leg, so a repeating animator
                // ends at the first leg boundary whose colour matches.
                if (checkStop()) return;
                // A newer animation started on the view holds its tag, so this one plays no more
                // legs, whether it was cancelled in a leg or was waiting between two.
                final Object view = mAnimator.getTarget();
                if (view instanceof View && ((View) view).getTag() != CycleAnimationRepeater.this) {
                    mIsRunning = false;
                    return;
                }
                // The first leg comes from start(), so with mDirection starting false the second
                // leg plays in reverse and the third forward again.
                if (mDirection) {
                    mAnimator.start();
                } else {
                    mAnimator.reverse();
                }
                mDirection = !mDirection;
            }
        };

        public CycleAnimationRepeater(@NonNull ObjectAnimator animator, @IntRange(from = 0) long cycle, boolean repeat) {
            this.mAnimator = animator;
            this.mCycle = cycle;
            this.mRepeat = repeat;
        }

        @Override
        public void onAnimationEnd(@NonNull Animator animation) {
            // Clearing any start delay makes later legs begin as soon as the cycle task runs.
            animation.setStartDelay(0L);
            if (mRepeat) {
                // A repeating animator, including one that was cancelled, schedules the next leg;
                // the cycle task decides whether it actually plays.
                mCycleHandler.postDelayed(mCycleTask, mCycle);
            } else {
                mIsRunning = false;
                if (mListener != null) {
                    // The last animated value is the colour the view was left at.
                    @ColorInt int color = (int) mAnimator.getAnimatedValue();
                    mListener.onAnimatorStopped(color);
                }
            }
        }

        @Override
        public void start(@NonNull View view) {
            CUELogger.INSTANCE.d(LightShowUtils.TAG, "start", null);
            mIsRunning = true;
            mAnimator.start();
            // Tags the view after starting, so cycle tasks of earlier controllers on this view see
            // a different tag and stop.
            view.setTag(this);
        }

        @Override
        public void stopAt(@ColorInt int[] color) {
            // The check runs now and again before each later leg; a match in the middle of a leg
            // needs the interpolated value to equal a stop colour exactly.
            this.mStopColor = color;
            checkStop();
        }

        public final boolean checkStop() {
            if (mStopColor == null) return false;
            @ColorInt int color = (int) mAnimator.getAnimatedValue();
            for (int stopColor : mStopColor) {
                if (color == stopColor) {
                    mIsRunning = false;
                    if (mListener != null) {
                        mListener.onAnimatorStopped(color);
                    }
                    // Removing all queued callbacks drops any pending leg; the leg already running
                    // is not cancelled.
                    mCycleHandler.removeCallbacksAndMessages(null);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isRunning() {
            return mIsRunning;
        }

        @Override
        public void setAnimatorListener(@Nullable OnAnimatorListener listener) {
            this.mListener = listener;
        }
    }
}
