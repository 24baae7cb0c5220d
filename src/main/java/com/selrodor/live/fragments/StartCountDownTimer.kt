/*
 * Drives the trivia instructions countdown on its fragment's views, then ends it. Each tick puts
 * the remaining ms on the progress bar and the whole seconds in the text, and the first tick alone
 * starts the countdown sound. onFinish zeroes both, plays the timeout sound, logs a demo or a
 * normal timeout, and marks the fragment as ending. It then posts, on the main looper, an optional
 * strobe window and the return to Live.
 */
package com.selrodor.live.fragments

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.selrodor.live.analytics.CUEAnalytics
import com.selrodor.live.analytics.CUEAnalyticsEvent
import com.selrodor.live.utils.cue.CUESoundPool
import kotlin.math.ceil

/**
 * Counts the trivia rules down on the fragment's progress bar and text, with the countdown sound;
 * at the end plays the timeout sound, strobes the flashlight unless the data disables it, and
 * goes back to Live.
 */
internal class StartCountDownTimer(
    duration: Long,
    private val fragment: CUETriviaInstructionsFragment
) : CountDownTimer(duration, CUETriviaInstructionsFragment.COUNT_DOWN_INTERVAL.toLong()) {

    /**
     * Keeps the countdown sound to a single start rather than one on every tick.
     */
    private var isCountDownPlaying = false

    init {
        // Loads the sounds once per process; play needs them.
        CUESoundPool.init(fragment.requireContext().applicationContext)
    }

    override fun onTick(millisUntilFinished: Long) {
        if (!isCountDownPlaying) {
            isCountDownPlaying = true
            CUESoundPool.play(CUESoundPool.TRIVIA_COUNTDOWN, false)
        }
        // The bar takes the remaining time itself, so a bar whose max is the duration empties as
        // time runs out.
        fragment.countDownProgressBar.progress = millisUntilFinished.toInt()
        // Whole seconds left, rounded up: 4.2 s shows 5.
        fragment.countDownProgressText.text = ceil(millisUntilFinished / 1000.0).toInt().toString()
    }

    override fun onFinish() {
        fragment.countDownProgressBar.progress = 0
        fragment.countDownProgressText.text = "0"
        CUESoundPool.play(CUESoundPool.TRIVIA_INSTRUCTION_TIMEOUT, false)

        val tone = fragment.tone
        CUEAnalytics.logEvent(fragment.requireContext(),
            CUEAnalyticsEvent.Builder(if (tone.isDemo) CUEAnalyticsEvent.EVENT_DEMO_TRIVIA_TIMEOUT else CUEAnalyticsEvent.EVENT_TRIVIA_TIMEOUT)
                .addParam(CUEAnalyticsEvent.PARAMETER_TITLE_TRIGGER, tone.trigger)
                .build()
        )

        // isEnding is set before any delayed work is posted.
        fragment.isEnding = true
        val handler = Handler(Looper.getMainLooper())
        if (!fragment.isTorchDisabled) {
            // isStrobing stays true for ENDING_STROBE_TIMEOUT and is cleared by its own delayed
            // post; it is never set when the torch is disabled.
            fragment.isStrobing = true
            fragment.strobe(0, CUETriviaInstructionsFragment.ENDING_STROBE_TIMEOUT, STROBE_PERIOD)
            handler.postDelayed({ fragment.isStrobing = false }, CUETriviaInstructionsFragment.ENDING_STROBE_TIMEOUT)
        }
        handler.postDelayed({
            // The delayed pop runs only if the fragment is still attached when the delay ends.
            if (fragment.isAdded) {
                fragment.popToLightShow()
            }
        }, CUETriviaInstructionsFragment.ENDING_TRIVIA_TIMEOUT)
    }

    private companion object {
        /**
         * Half an on/off cycle of the ending strobe, in ms.
         */
        private const val STROBE_PERIOD = 50
    }
}
