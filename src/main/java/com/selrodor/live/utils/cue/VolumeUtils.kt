/*
 * Changes Android stream volumes through AudioManager without showing the system volume panel.
 * adjustServiceVolume and restoreVolume form a pair: the first raises the music stream and returns
 * the old level, and the second puts it back and returns -1 for the caller to store, so a second
 * restore does nothing.
 */
package com.selrodor.live.utils.cue

import android.content.Context
import android.media.AudioManager
import androidx.annotation.FloatRange
import kotlin.math.roundToInt

object VolumeUtils {

    /**
     * Share of the music stream's maximum that the services play at.
     */
    private const val SERVICE_VOLUME = 0.8f

    /**
     * Raises the music stream to SERVICE_VOLUME of its maximum when it is lower, and returns the
     * level it had, for restoreVolume.
     */
    @JvmStatic
    fun adjustServiceVolume(context: Context): Int {
        val audioManager = getAudioManager(context)
        val previous = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Example: a maximum of 15 gives 12; a maximum of 7 gives 5.6, rounded to 6.
        val level = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * SERVICE_VOLUME).roundToInt()
        // Only raises: a stream at 13 of 15 stays at 13, and 13 is still returned.
        if (previous < level) {
            setVolume(context, AudioManager.STREAM_MUSIC, level)
        }
        return previous
    }

    /**
     * Sets the music stream back to previous when it is 0 or more; returns -1, meaning nothing is
     * left to restore.
     */
    @JvmStatic
    fun restoreVolume(context: Context, previous: Int): Int {
        if (previous >= 0) {
            setVolume(context, AudioManager.STREAM_MUSIC, previous)
        }
        return -1
    }

    /**
     * Sets the stream to the given share of its maximum, e.g. 0.5 of 15 gives 8, and returns the
     * level it had.
     */
    @JvmStatic
    fun setVolumePercents(context: Context, stream: Int, @FloatRange(from = 0.0, to = 1.0) percents: Float): Int {
        val audioManager = getAudioManager(context)
        val previous = audioManager.getStreamVolume(stream)
        setVolume(context, stream, (audioManager.getStreamMaxVolume(stream) * percents).roundToInt())
        return previous
    }

    @JvmStatic
    fun setVolume(context: Context, stream: Int, level: Int) {
        // Flags 0 means no volume panel and no feedback sound.
        getAudioManager(context).setStreamVolume(stream, level, 0)
    }

    private fun getAudioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
