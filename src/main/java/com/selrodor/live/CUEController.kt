/*
 * A Kotlin object whose one call, exposed to Java as a static method, initialises CUEStore with
 * the given context.
 */
package com.selrodor.live

import android.content.Context
import com.selrodor.live.repository.CUEStore

/**
 * Entry point the app calls first at start.
 */
object CUEController {

    /**
     * Prepares the SDK's store, so that the API key can be stored before the first screen.
     */
    @JvmStatic
    fun fetchCueTheme(context: Context) {
        CUEStore.init(context)
    }
}
