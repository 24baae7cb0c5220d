package com.selrodor.live

object CUESdkInfo {
    val VERSION_CODE = BuildConfig.CUE_VERSION_CODE
    /**
     * The version name is fixed here, while the other values come from BuildConfig.
     */
    val VERSION_NAME: String = "3.15.8"
    val MIN_SDK_VERSION = BuildConfig.CUE_MIN_SDK_VERSION
    val TARGET_SDK_VERSION = BuildConfig.CUE_TARGET_SDK_VERSION
}
