package com.selrodor.live.repository.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selrodor.live.utils.cue.CUELogger
import com.selrodor.live.utils.cue.CUEShareWorkerUtils
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Uploads a picture to the video board: the file's bytes as the body of a POST to
 * "<url>?serviceId=..&mime=..". A refused upload is retried with WorkManager's backoff until
 * MAX_RETRIES retries have failed.
 */
class CUEShareWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val url = inputData.getString(CUEShareWorkerUtils.ARG_URL)
        val path = inputData.getString(CUEShareWorkerUtils.ARG_DATA_PATH)
        val serviceId = inputData.getString(CUEShareWorkerUtils.ARG_SERVICE_ID)
        val mime = inputData.getString(CUEShareWorkerUtils.ARG_MIME) ?: CUEShareWorkerUtils.MIME_IMAGE
        // Tries made before this run: those of the input plus WorkManager's own retries.
        val tries = inputData.getInt(CUEShareWorkerUtils.ARG_TRY, 0) + runAttemptCount

        // Nothing to upload: retrying would not help.
        if (url == null || path == null || serviceId == null || !File(path).isFile) {
            CUELogger.w(TAG, "Nothing to upload: $path")
            return Result.failure()
        }

        if (upload(url, File(path), serviceId, mime)) {
            CUELogger.i(TAG, "Uploaded $path")
            return Result.success()
        }

        return if (tries < CUEShareWorkerUtils.MAX_RETRIES) {
            CUELogger.w(TAG, "Upload refused, try ${tries + 1}: $path")
            Result.retry()
        } else {
            CUELogger.w(TAG, "Upload failed after $tries retries: $path")
            Result.failure()
        }
    }

    private fun upload(url: String, file: File, serviceId: String, mime: String): Boolean {
        val query = "?serviceId=" + URLEncoder.encode(serviceId, "UTF-8") +
            "&mime=" + URLEncoder.encode(mime, "UTF-8")
        var connection: HttpURLConnection? = null

        return try {
            val bytes = file.readBytes()
            connection = (URL(url + query).openConnection() as HttpURLConnection).apply {
                connectTimeout = CUEShareWorkerUtils.UPLOAD_TIMEOUT.toInt()
                readTimeout = CUEShareWorkerUtils.UPLOAD_TIMEOUT.toInt()
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/octet-stream")
                setFixedLengthStreamingMode(bytes.size)
            }
            connection.outputStream.use { it.write(bytes) }
            connection.responseCode in 200..299
        } catch (e: IOException) {
            CUELogger.w(TAG, "Upload error: ${file.path}", e)
            false
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        const val TAG = "CUEShareWorker"
    }
}
