/*
 * The single place the SDK takes its coroutine dispatchers from; io is simply Dispatchers.IO.
 */
package com.selrodor.live

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Coroutine dispatchers of the SDK.
 */
object CUEDispatchers {
    val io: CoroutineDispatcher = Dispatchers.IO
}
