/*
 * Exposes the SDK's version and SDK-level numbers, copied from the generated build configuration
 * when the object loads.
 */
package com.selrodor.live

object CUESdkInfo {
    val VERSION_CODE = BuildConfig.CUE_VERSION_CODE
    val VERSION_NAME: String = BuildConfig.CUE_VERSION_NAME
    val MIN_SDK_VERSION = BuildConfig.CUE_MIN_SDK_VERSION
    val TARGET_SDK_VERSION = BuildConfig.CUE_TARGET_SDK_VERSION
}
