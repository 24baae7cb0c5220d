/*
 * Internal contract for video recording. prepare sets the output file, orientation, camera and
 * preview size, and it has to succeed before startRecording. stopRecording hands back the file's
 * Uri, and release frees the recorder.
 */
package com.selrodor.live.camera

import android.net.Uri
import androidx.annotation.IntRange
import java.io.File

/**
 * Records video from an opened camera: prepare, start, stop, release.
 */
internal interface CameraRecorder {

  /**
   * @return false when recording already runs or the recorder cannot be prepared
   */
  fun prepare(
    output: File,
    @IntRange(from = 0, to = 270) orientation: Int,
    @CameraUtils.CameraType cameraType: Int,
    previewWidth: Int,
    previewHeight: Int
  ): Boolean

  fun startRecording()

  /**
   * @return the recorded file, or null when nothing was recorded
   */
  fun stopRecording(): Uri?

  fun release()

  fun isRecording(): Boolean
}
