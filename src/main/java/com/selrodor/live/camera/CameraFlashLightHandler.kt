/*
 * Drives a flashlight from messages handled on the given looper. Torch on and off messages switch
 * it directly. A strobe message turns the torch off at once, posts a torch-on after one period and
 * reposts itself after two, so the cycle repeats until an end-strobe message or release clears the
 * queue and turns the torch off. The period is read on every cycle.
 */
package com.selrodor.live.camera

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.selrodor.live.utils.cue.CUELogger

internal class CameraFlashLightHandler(
  looper: Looper,
  private val mFlashLight: FlashLight?
) : Handler(looper) {
  private val TAG = "FlashlightHandler"
  /**
   * Strobe half-period in milliseconds; it stays zero until setStrobePeriod is called, and with
   * zero the cycle reposts itself with no delay.
   */
  private var mStrobePeriod = 0

  override fun handleMessage(msg: Message) {
    when (msg.what) {
      MSG_TORCH_OFF -> {
        mFlashLight?.torchOff()
        log("torch off")
      }
      MSG_STROBE -> {
        // With a period of 100 the torch goes off at 0, on at 100, and the next cycle starts at
        // 200, so it is off 100 ms and on 100 ms.
        sendEmptyMessage(MSG_STROBE_OFF)
        sendEmptyMessageDelayed(MSG_STROBE_ON, mStrobePeriod.toLong())
        sendEmptyMessageDelayed(MSG_STROBE, (mStrobePeriod + mStrobePeriod).toLong())
        log("strobe")
      }
      MSG_STROBE_OFF -> {
        mFlashLight?.torchOff()
        log("strobe torch off")
      }
      MSG_STROBE_ON -> {
        mFlashLight?.torchOn()
        log("strobe torch on")
      }
      MSG_TORCH_ON -> {
        mFlashLight?.torchOn()
        log("torch on")
      }
      MSG_END_STROBE -> {
        // All three strobe messages are removed so that no queued on-message can light the torch
        // again after it is switched off below.
        removeMessages(MSG_STROBE_ON)
        removeMessages(MSG_STROBE_OFF)
        removeMessages(MSG_STROBE)
        mFlashLight?.torchOff()
        log("end strobe")
      }
    }
  }

  fun setStrobePeriod(period: Int) {
    mStrobePeriod = period
  }

  fun release() {
    removeCallbacksAndMessages(null)
    mFlashLight?.torchOff()
  }

  private fun log(message: String) {
    CUELogger.i(TAG, message)
  }

  companion object {
    const val MSG_END_STROBE = 1
    const val MSG_STROBE = 2
    const val MSG_STROBE_OFF = 3
    const val MSG_STROBE_ON = 4
    const val MSG_TORCH_OFF = 5
    const val MSG_TORCH_ON = 6
  }
}
