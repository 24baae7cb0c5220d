package com.selrodor.live.utils.cue

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.selrodor.live.R
import com.selrodor.live.repository.worker.CUEShareWorker
import java.util.concurrent.TimeUnit

internal object CUEShareWorkerUtils {

    const val MAX_DELAY = 30

    const val UPLOAD_TIMEOUT = 120000L
    const val MIME_IMAGE = "jpg"

    const val ARG_TRY = "arg:try"
    const val ARG_URL = "arg:url"
    const val ARG_DATA_PATH = "arg:data"
    const val ARG_SERVICE_ID = "arg:serviceId"
    const val ARG_MIME = "arg:mime"

    const val MAX_RETRY_DELAY = 5
    const val MAX_RETRIES = 3

    @JvmStatic
    fun share(context: Context, serviceId: Int, file: Uri) {
        // The file URI doubles as the unique work name, so sharing the same file again supersedes
        // its pending upload. The first attempt waits MAX_DELAY seconds. The `!!` throws when the
        // URI has no path.
        startUpload(context, file.toString(), serviceId, file.path!!, 0, MAX_DELAY)
    }

    fun startUpload(
        context: Context,
        uniqueWorkName: String,
        serviceId: Int,
        file: String,
        triesCount: Int = 0,
        delay: Int
    ) {
        val params = workDataOf(
            ARG_SERVICE_ID to serviceId.toString(),
            ARG_URL to context.getString(R.string.cue_videoboard_url),
            ARG_DATA_PATH to file,
            ARG_MIME to MIME_IMAGE,
            ARG_TRY to triesCount
        )

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workerRequest = OneTimeWorkRequestBuilder<CUEShareWorker>()
            .setInputData(params)
            .setInitialDelay(delay.toLong(), TimeUnit.SECONDS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL, MAX_DELAY.toLong(), TimeUnit.SECONDS
            )
            .setConstraints(constraints)
            .build()

        // REPLACE cancels any unfinished work under the same name before enqueuing this request.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, workerRequest)
    }

}
