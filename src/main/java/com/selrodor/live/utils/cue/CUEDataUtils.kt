/*
 * Turns raw CUEData fields into values the screens can use: a colour int with a bundled fallback,
 * FAQs whose title and body are trimmed (a null body becomes empty text), and instructions whose
 * image URL becomes a drawable id. Null arrays and null entries are treated as empty and skipped.
 */
package com.selrodor.live.utils.cue

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEFaq
import com.selrodor.live.model.CUEInstruction

object CUEDataUtils {

    /**
     * The data's primary colour, else the bundled one (also for a colour that does not parse).
     */
    @JvmStatic
    @ColorInt
    fun getPrimaryColor(context: Context, cueData: CUEData?): Int {
        // Null data and a null or blank colour fall straight through to the bundled colour.
        val color = cueData?.primaryColor
        if (!color.isNullOrBlank()) {
            try {
                // Trimmed first, since parseColor rejects surrounding spaces; it accepts
                // "#RRGGBB", "#AARRGGBB" and a few colour names, e.g. " #FF0000 " gives red.
                return Color.parseColor(color.trim())
            } catch (e: IllegalArgumentException) {
                CUELogger.w(TAG, "Invalid primary color: $color")
            }
        }
        return ContextCompat.getColor(context, R.color.cue_primary)
    }

    /**
     * The FAQs in the data's order, trimmed, without those lacking a title.
     */
    @JvmStatic
    fun formatFaqs(context: Context, faqs: Array<CUEFaq?>?): Array<CUEFaq> =
        faqs.orEmpty().filterNotNull()
            .filter { !it.title.isNullOrBlank() }
            .map { CUEFaq(it.title.trim(), it.body?.trim().orEmpty()) }
            .toTypedArray()

    /**
     * The instructions with their bundled images resolved to drawable ids (0 when not bundled).
     */
    @JvmStatic
    fun formatInstructions(context: Context, instructions: Array<CUEInstruction?>?): Array<CUEInstruction> =
        instructions.orEmpty().filterNotNull()
            .map {
                val url = it.imageUrl
                // A null image URL gives 0 without a lookup, the same value as an image that is
                // not bundled.
                val image = if (url != null) CUEResourcesUtils.parseLocalResId(context, url) else 0
                // Title and subtitle pass through unchanged, nulls included; only the image
                // changes form.
                CUEInstruction(it.title, it.subtitle, image)
            }
            .toTypedArray()

    private const val TAG = "CUEDataUtils"
}
