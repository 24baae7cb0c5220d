package com.selrodor.live.iam

import androidx.lifecycle.LiveData

/**
 * A push messaging service that the app registers with [CUEInAppMessaging].
 */
interface CUEInAppMessagingProvider {
    /**
     * The device's messaging token; null when it could not be had.
     */
    val token: LiveData<String>
}
