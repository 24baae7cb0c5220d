/*
 * Base receiver that turns trivia broadcasts into two callbacks. Apps subclass it, register it for
 * the two action constants and implement the hooks. Score and max score travel as int extras under
 * the keys below.
 */
package com.selrodor.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep

@Keep
abstract class CUETriviaBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action: String? = intent.getAction()
        // Null or unknown actions are ignored. Missing extras read as 0, so a completion intent
        // carrying only a score of 7 calls onTriviaComplete(7, 0).
        if (action != null) {
            when (action) {
            ACTION_TRIVIA_COMPLETE -> onTriviaComplete(
                intent.getIntExtra(EXTRA_TRIVIA_SCORE, 0),
                intent.getIntExtra(EXTRA_TRIVIA_MAX_SCORE, 0)
            )

            ACTION_TRIVIA_CANCELED -> onTriviaCanceled()
        }
        }
    }

    /**
     * Called when the trivia is finished
     */
    abstract fun onTriviaComplete(score: Int, maxScore: Int)

    /**
     * Called when the trivia is canceled
     */
    abstract fun onTriviaCanceled()

    companion object {
        // Kept through code shrinking so senders and receivers can keep using these names.
        @Keep
        const val ACTION_TRIVIA_COMPLETE: String = "com.selrodor.live.TRIVIA_COMPLETE"

        @Keep
        const val ACTION_TRIVIA_CANCELED: String = "com.selrodor.live.TRIVIA_CANCELED"

        @Keep
        const val EXTRA_TRIVIA_SCORE: String = "extra:score"

        @Keep
        const val EXTRA_TRIVIA_MAX_SCORE: String = "extra:max_score"
    }
}
