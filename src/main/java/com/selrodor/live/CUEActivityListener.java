/*
 * Callbacks that tell the host to open the instructions or record which destination is shown.
 */
package com.selrodor.live;

import androidx.annotation.IdRes;

import org.jetbrains.annotations.Nullable;

public interface CUEActivityListener {

    void onLightShowInstructionsSelected();

    void onNavigationFragmentShown(final @IdRes @Nullable Integer navRes);
}
