/*
 * Marks the Espresso resource idle once CUE data arrives. A non-null setCueData value makes it
 * idle and notifies the callback, and a null value makes it busy again.
 */
package com.selrodor.live.test

import androidx.test.espresso.IdlingResource
import com.selrodor.live.model.CUEData
import java.util.concurrent.atomic.AtomicBoolean

class CUEDataIdlingResource : IdlingResource {

    private var resourceCallback: IdlingResource.ResourceCallback? = null
    /**
     * Starts busy, so tests wait until data is set.
     */
    private val isIdleNow = AtomicBoolean(false)

    override fun isIdleNow() = isIdleNow.get()

    override fun getName() = CUEDataIdlingResource::class.java.name

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {
        this.resourceCallback = callback
    }

    fun setCueData(cueData: CUEData?) {
        isIdleNow.set(cueData != null)
        if (isIdleNow.get()) {
            resourceCallback?.onTransitionToIdle()
        }
    }
}
