/*
 * Tints a Lottie animation at run time through a value callback.
 */
package com.selrodor.live.utils

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.annotation.ColorInt
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath

object LottieUtils {

    /**
     * Tints every layer of the animation with [color].
     */
    @JvmStatic
    fun setColorFilter(view: LottieAnimationView, @ColorInt color: Int) {
        // The "**" key path matches every layer; SRC_ATOP paints the colour only where the layer
        // has pixels, so shapes and transparency are kept.
        view.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
            PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }
}
