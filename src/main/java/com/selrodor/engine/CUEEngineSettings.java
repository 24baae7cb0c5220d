package com.selrodor.engine;

import androidx.annotation.Keep;

/**
 * Settings handed to the native setup.
 */
@Keep
public class CUEEngineSettings {
}
