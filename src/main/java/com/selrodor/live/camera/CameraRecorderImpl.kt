/*
 * Records video from an already opened Camera into a file through MediaRecorder. prepare unlocks
 * the camera and builds a prepared recorder sized to the preview. startRecording starts it.
 * stopRecording stops it, returns the file's Uri and releases it. release resets and frees the
 * recorder and relocks the camera. The recording flag keeps the order: prepare and start do
 * nothing while recording, and stop does nothing otherwise.
 */
package com.selrodor.live.camera

import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.net.Uri
import androidx.annotation.IntRange
import com.selrodor.live.utils.cue.CUELogger
import java.io.File
import java.io.IOException

internal class CameraRecorderImpl(private val mCamera: Camera) : CameraRecorder {

  private var mRecorder: MediaRecorder? = null
  private var mOutput: File? = null
  private var recording = false

  override fun prepare(
    output: File,
    @IntRange(from = 0, to = 270) orientation: Int,
    @CameraUtils.CameraType cameraType: Int,
    previewWidth: Int,
    previewHeight: Int
  ): Boolean {
    if (isRecording()) return false
    // Picks the supported video size nearest the preview in aspect and area; when this returns
    // null, the size from the profile is kept.
    val size = CameraUtils.getOptimalPreviewSize(
      mCamera.parameters.supportedVideoSizes,
      previewWidth,
      previewHeight
    )
    try {
      // MediaRecorder.setCamera needs the camera unlocked from this process; a failure here is
      // only logged, and preparation still continues.
      mCamera.unlock()
    } catch (e: RuntimeException) {
      CUELogger.e(TAG, "Can't unlock camera", e)
    }
    mOutput = output
    // A recorder prepared earlier but never started is let go before the new one.
    mRecorder?.release()
    mRecorder = MediaRecorder()
    mRecorder!!.run {
      setCamera(mCamera)
      setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
      setVideoSource(MediaRecorder.VideoSource.CAMERA)
      // The profile sets the format, codecs and a default size; setVideoSize after it overrides
      // only the size.
      setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH))
      if (size != null) setVideoSize(size.width, size.height)
      setOrientationHint(orientation)
      setOutputFile(output.path)
      setOnErrorListener { _, what, _ ->
        CUELogger.e(TAG, "Camera recorder failed: $what", null)
        // On a recorder error the recording is stopped and released; if recording never started,
        // stopRecording returns null and the recorder is kept.
        stopRecording()
      }
      try {
        prepare()
      } catch (e: IllegalStateException) {
        CUELogger.e(TAG, "Can't prepare camera recorder", e)
        // release leaves mRecorder null and relocks the camera, so a later startRecording warns
        // instead of starting.
        this@CameraRecorderImpl.release()
        return false
      } catch (e: IOException) {
        CUELogger.e(TAG, "Can't prepare camera recorder", e)
        this@CameraRecorderImpl.release()
        return false
      }
    }
    return true
  }

  override fun startRecording() {
    if (isRecording()) return
    if (mRecorder == null) {
      CUELogger.w(TAG, "Recorder is not initialized. Call prepare(File) first.")
      return
    }
    mRecorder!!.start()
    // The flag is set only after start returns, so if start throws it stays false.
    recording = true
  }

  override fun stopRecording(): Uri? {
    if (isRecording().not()) return null
    if (mRecorder == null) {
      CUELogger.w(TAG, "Recorder is not initialized. Call prepare(File) first.")
      return null
    }
    try {
      mRecorder!!.stop()
      return Uri.fromFile(mOutput)
    } catch (e1: Exception) {
      CUELogger.e(TAG, "Failed to stop recording", e1)
    } finally {
      // finally runs after the Uri is computed, so the recorder is released and the flag cleared
      // whether stop succeeds or throws.
      release()
      recording = false
    }
    return null
  }

  override fun release() {
    mRecorder?.run {
      reset()
      release()
    }
    mRecorder = null
    try {
      // Relocking is attempted even when no recorder existed; a failure is only logged.
      mCamera.lock()
    } catch (e: Exception) {
      CUELogger.e(TAG, "Can't lock camera", e)
    }
  }

  override fun isRecording(): Boolean {
    return recording
  }

  companion object {
    private const val TAG = "CameraRecorder"
  }
}
