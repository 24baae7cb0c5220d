/*
 * Small static helpers for a string fallback and array concatenation, exposed to Java through
 * @JvmStatic.
 */
package com.selrodor.live.utils

import java.util.Arrays
import kotlin.jvm.JvmStatic

object GenericUtils {

    @JvmStatic
    fun firstNonEmpty(s: String?, fallback: String): String =
        if (!s.isNullOrEmpty()) {
            s
        } else {
            fallback
        }

    @JvmStatic
    fun <T> concat(first: Array<T>, second: Array<T>?): Array<T> {
        // A null second returns the same first instance, not a copy.
        return if (second == null) {
            first
        } else {
            // The copy keeps first's element type and is sized for both, so [a,b] plus [c] gives
            // [a,b,c].
            val result = Arrays.copyOf(first, first.size + second.size)
            System.arraycopy(second, 0, result, first.size, second.size)
            result
        }
    }
}
