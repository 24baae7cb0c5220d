/*
 * Builds one upload input against the test server. It reruns the worker synchronously through run,
 * each time with different try and attempt counts, and finally with a path that does not exist.
 */
package com.selrodor.live.repository.worker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.selrodor.live.testing.TestServers;
import com.selrodor.live.utils.cue.CUEShareWorkerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

/**
 * The video-board upload's error paths: a refused upload is retried until MAX_RETRIES tries,
 * counting the input's tries and WorkManager's attempts, then fails; nothing to upload fails at once.
 */
@RunWith(RobolectricTestRunner.class)
public class CUEShareWorkerTest {

    @Test
    public void refusedUploadIsRetriedThenFails() throws Exception {
        TestServers.ensureCueServer();
        final Context context = RuntimeEnvironment.getApplication();
        final File file = new File(context.getFilesDir(), "refused.jpg");
        // The content does not matter; the refusal comes from the service id.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The server refuses a service id that is not a number (400).
        final Data.Builder input = new Data.Builder()
                .putString(CUEShareWorkerUtils.ARG_URL, context.getString(com.selrodor.live.R.string.cue_videoboard_url))
                .putString(CUEShareWorkerUtils.ARG_DATA_PATH, file.getPath())
                .putString(CUEShareWorkerUtils.ARG_SERVICE_ID, "not-a-number")
                .putString(CUEShareWorkerUtils.ARG_MIME, CUEShareWorkerUtils.MIME_IMAGE);

        // Both the input's try and the attempt count grow across these three runs, and only the
        // third ends in failure.
        assertEquals(ListenableWorker.Result.retry(), run(context, input.putInt(CUEShareWorkerUtils.ARG_TRY, 0).build(), 0));
        assertEquals(ListenableWorker.Result.retry(), run(context, input.putInt(CUEShareWorkerUtils.ARG_TRY, 1).build(), 1));
        assertEquals(ListenableWorker.Result.failure(), run(context, input.putInt(CUEShareWorkerUtils.ARG_TRY, 1).build(), 2));

        // A missing file is not retried.
        input.putInt(CUEShareWorkerUtils.ARG_TRY, 0).putString(CUEShareWorkerUtils.ARG_DATA_PATH, file.getPath() + ".gone");
        assertEquals(ListenableWorker.Result.failure(), run(context, input.build(), 0));
    }

    /** Runs the worker once, as WorkManager would on its runAttemptCount'th attempt. */
    public static ListenableWorker.Result run(Context context, Data input, int runAttemptCount) {
        // Runnable::run as the executor keeps everything on the calling thread, and doWork is
        // called directly rather than queued.
        final WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), runAttemptCount, 0, Runnable::run,
                null, null, null, null);
        return new CUEShareWorker(context, params).doWork();
    }
}
