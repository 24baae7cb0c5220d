/*
 * Gives a clock that callers can read before and after the TrueTime sync without checking its
 * state.
 */
package com.selrodor.live.utils

import com.instacart.library.truetime.TrueTime

object TimeUtils {

    /**
     * NTP-corrected time in milliseconds once TrueTime is initialized, the system time before.
     */
    @JvmStatic
    val trueTime: Long
        get() = if (TrueTime.isInitialized()) TrueTime.now().time else System.currentTimeMillis()
}
