/*
 * Logs trivia results to the debug log: the base receiver decodes each trivia broadcast and calls
 * these two hooks, which only write a line.
 */
package com.selrodor.lightshow

import com.selrodor.live.CUETriviaBroadcastReceiver
import com.selrodor.live.utils.cue.CUELogger

class CUEDebugTriviaBroadcastReceiver : CUETriviaBroadcastReceiver() {
    public override fun onTriviaComplete(score: Int, maxScore: Int) {
        CUELogger.d(TAG, "onTriviaComplete: score=$score maxScore=$maxScore")
    }

    public override fun onTriviaCanceled() {
        CUELogger.d(TAG, "onTriviaCanceled")
    }

    companion object {
        const val TAG = "CUETriviaBroadcast"
    }
}
