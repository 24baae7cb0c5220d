/*
 * Thin wrapper over android.util.Log with one method per level; the throwable is optional, and
 * when it is null only the message is logged.
 */
package com.selrodor.live.utils.cue

import android.util.Log

/**
 * The SDK's log, written to logcat.
 */
object CUELogger {

    fun d(tag: String, message: String, t: Throwable? = null) {
        Log.d(tag, message, t)
    }

    fun i(tag: String, message: String, t: Throwable? = null) {
        Log.i(tag, message, t)
    }

    fun w(tag: String, message: String, t: Throwable? = null) {
        Log.w(tag, message, t)
    }

    fun e(tag: String, message: String, t: Throwable? = null) {
        Log.e(tag, message, t)
    }
}
