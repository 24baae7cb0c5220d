package com.selrodor.engine;

import androidx.annotation.Keep;

/**
 * Settings handed to the native setup. The stand-in native library reads none of them.
 */
@Keep
public class CUEEngineSettings {
}
