/*
 * Blocking file helpers meant for worker threads. downloadToFile fetches a URL with 15-second
 * connect and read timeouts, streams the body into a temporary file in the target folder and
 * renames it into place; close shuts a stream and swallows its IOException.
 */
package com.selrodor.live.utils

import androidx.annotation.WorkerThread
import com.selrodor.live.utils.cue.CUELogger
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object IoUtils {

    private const val TAG = "IoUtils"
    private const val TIMEOUT = 15000

    /**
     * Downloads [url] into [file] through a temporary file beside it, renamed over [file] in one
     * step, so [file] is either the whole download or left as it was. True when [file] now holds
     * the download.
     */
    @JvmStatic
    @WorkerThread
    fun downloadToFile(url: String, file: File): Boolean {
        var connection: HttpURLConnection? = null
        var temp: File? = null
        return try {
            // Made before the temp file, which createTempFile places in this same folder, so the
            // rename stays inside one folder.
            file.parentFile?.mkdirs()
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
            }
            // Any status other than 200, such as 204 or 404, counts as a failure; the finally
            // block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                CUELogger.w(TAG, "Download refused: ${connection.responseCode} $url")
                return false
            }
            // createTempFile needs a prefix of at least 3 characters: a name like "a" becomes
            // "a__", and a long name is cut to its first 40.
            val download = File.createTempFile(file.name.take(40).padEnd(3, '_'), ".tmp", file.parentFile)
            temp = download
            connection.inputStream.use { input -> download.outputStream().use { input.copyTo(it) } }
            download.renameTo(file)
        } catch (e: IOException) {
            CUELogger.w(TAG, "Download failed: $url", e)
            false
        } finally {
            connection?.disconnect()
            // After a successful rename the temp path no longer exists, so only a failed or
            // partial download is deleted here.
            if (temp?.exists() == true) temp.delete()
        }
    }

    @JvmStatic
    fun close(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }
    }
}
