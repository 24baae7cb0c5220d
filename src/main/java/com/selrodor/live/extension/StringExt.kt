/*
 * A single inline helper; the smart cast lets block receive a non-null String.
 */
package com.selrodor.live.extension

/**
 * Runs [block] with the string when it is neither null nor blank.
 */
inline fun String?.isNotNullAndBlank(block: (String) -> Unit) {
    if (!this.isNullOrBlank()) block(this)
}
