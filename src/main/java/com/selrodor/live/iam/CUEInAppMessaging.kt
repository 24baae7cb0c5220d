/*
 * A process-wide holder: register keeps one provider and replaces any earlier one, and token reads
 * through to it on every access.
 */
package com.selrodor.live.iam

import androidx.lifecycle.LiveData

/**
 * Holds the messaging provider that the app registers at start.
 */
object CUEInAppMessaging {

    private var provider: CUEInAppMessagingProvider? = null

    @JvmStatic
    fun register(provider: CUEInAppMessagingProvider) {
        this.provider = provider
    }

    /**
     * A new token request of the registered provider, or null when none is registered.
     */
    @JvmStatic
    val token: LiveData<String>?
        get() = provider?.token
}
