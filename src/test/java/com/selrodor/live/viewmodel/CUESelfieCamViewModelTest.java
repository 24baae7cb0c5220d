/*
 * Tests CUESelfieCamViewModel's photo flow with Robolectric. A saved photo must come back turned
 * and readable, preparePicture must crop it to 4:5 and lay a filter over it, share must deliver a
 * URL late or null early, and sendToVideoBoard must queue a WorkManager job whose worker uploads
 * to the server replacement. The test images are drawn in code with known colour areas, so
 * sampling pixels at fixed points shows orientation, crop and overlay, and assertColor allows for
 * JPEG drift. Results arrive from a background thread, so await alternates short sleeps with
 * idling the main looper.
 */
package com.selrodor.live.viewmodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.selrodor.live.repository.worker.CUEShareWorkerTest;
import com.selrodor.live.testing.TestServers;
import com.selrodor.live.utils.cue.CUEShareWorkerUtils;
import com.selrodor.live.utils.cue.SelfieCamUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Job 12: the selfie cam view model saves a photo, prepares the 4:5 picture with a filter, shares
 * the forwarding URL and sends the picture to the video board.
 */
@RunWith(RobolectricTestRunner.class)
public class CUESelfieCamViewModelTest {

    private Application mApp;
    private CUESelfieCamViewModel mViewModel;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // A new view model for each test, so LiveData values from one test never reach another.
        mViewModel = new CUESelfieCamViewModel(mApp);
    }

    @Test
    public void savedPhotoIsTurnedAndPreparedPictureIsFourByFiveWithFilter() throws Exception {
        // The source is 200x100 with red on the left; after the 90 degree turn it is 100x200 with
        // red on top, so (50,20) is red and (50,180) is blue.
        final SelfieCamUtils.Image image = await(mViewModel.getPhoto(), () -> mViewModel.savePicture(redBlueJpeg(), 90));
        assertEquals(100, image.getWidth());
        assertEquals(200, image.getHeight());
        final Bitmap saved = BitmapFactory.decodeFile(image.getPath());
        assertEquals(100, saved.getWidth());
        assertEquals(200, saved.getHeight());
        assertColor(Color.RED, saved.getPixel(50, 20));
        assertColor(Color.BLUE, saved.getPixel(50, 180));

        // The filter is 40x50, also 4:5, with a green band over its top 10 rows; stretched to
        // 100x125 the band covers about the top 25 rows, so (50,5) is green.
        final String filter = greenBandFilter().getPath();
        final Pair<String, Uri> picture = await(mViewModel.getPicture(),
                () -> mViewModel.preparePicture("selfie", image.getUri(), filter));
        assertEquals("selfie", picture.first);
        final Bitmap prepared = BitmapFactory.decodeFile(picture.second.getPath());
        assertEquals(100, prepared.getWidth());
        // Width 100 at 4:5 gives height 125, cut from the 200-pixel-tall photo; (50,120) lies in
        // the blue part.
        assertEquals(125, prepared.getHeight());
        assertColor(Color.GREEN, prepared.getPixel(50, 5));
        assertColor(Color.BLUE, prepared.getPixel(50, 120));

        // A filter that cannot be loaded is left out: the picture is still made.
        final Pair<String, Uri> plain = await(mViewModel.getPicture(),
                () -> mViewModel.preparePicture("selfie", image.getUri(), "/no/such/filter.png"));
        // With no filter the top pixel shows the photo itself, which is red there.
        assertColor(Color.RED, BitmapFactory.decodeFile(plain.second.getPath()).getPixel(50, 5));
    }

    @Test
    public void shareDeliversUrlAfterFiveSecondsAndNullAtOnce() {
        final List<String> shared = new ArrayList<>();
        // A list observer keeps every value in order, null included, so the checks see both
        // deliveries.
        mViewModel.getShare().observeForever(shared::add);

        mViewModel.share("https://example.org/forward");
        // 4999 ms of looper time is 1 ms short of the delay, so nothing has arrived; the next 1 ms
        // reaches 5000 ms exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(shared.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("https://example.org/forward"), shared);

        mViewModel.share(null);
        // idle() runs only tasks already due, so null must be posted without the five-second
        // delay.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("https://example.org/forward", null), shared);
    }

    @Test
    public void sendToVideoBoardEnqueuesUploadThatServerReceives() throws Exception {
        // The worker run below uploads to the server replacement, so it must be listening.
        TestServers.ensureCueServer();
        final File file = new File(mApp.getFilesDir(), "board.jpg");
        Files.write(file.toPath(), redBlueJpeg());
        final Uri uri = Uri.fromFile(file);

        mViewModel.sendToVideoBoard(4711, uri);

        // The unique work is named after the picture's URI string; ENQUEUED means it has not run
        // yet.
        final List<WorkInfo> infos = WorkManager.getInstance(mApp).getWorkInfosForUniqueWork(uri.toString()).get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        // WorkInfo does not show the input: read it from WorkManager's database, off the main thread.
        final WorkManagerImpl workManager = (WorkManagerImpl) WorkManager.getInstance(mApp);
        final Data input = CompletableFuture.supplyAsync(() -> workManager.getWorkDatabase().workSpecDao()
                .getWorkSpec(infos.get(0).getId().toString()).input).get();
        // The service id travels as the string "4711", not as an int.
        assertEquals("4711", input.getString(CUEShareWorkerUtils.ARG_SERVICE_ID));
        assertEquals(file.getPath(), input.getString(CUEShareWorkerUtils.ARG_DATA_PATH));

        // What WorkManager would run after the delay: the worker with that input.
        assertEquals(ListenableWorker.Result.success(), CUEShareWorkerTest.run(mApp, input, 0));
        final Path stored;
        // The server files video board uploads as <service id>-<number>.jpg; the first matching
        // file is taken.
        try (Stream<Path> files = Files.list(TestServers.UPLOAD_DIR.resolve("videoboard"))) {
            stored = files.filter(p -> p.getFileName().toString().matches("4711-\\d+\\.jpg")).findFirst().orElse(null);
        }
        assertNotNull("server stored no 4711-<n>.jpg", stored);
        // Byte-for-byte equality shows the worker sent the file as it was, without re-encoding it.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored));
    }

    /** Runs the request, then the disk thread and main looper until the live data has a value. */
    private static <T> T await(LiveData<T> data, Runnable request) throws InterruptedException {
        final List<T> values = new ArrayList<>();
        data.observeForever(values::add);
        // Drops any value replayed to the new observer, so only the answer to this request counts.
        values.clear();
        request.run();
        // Waits at most 100 × 50 ms, about 5 s, and idles the main looper each round so values
        // posted from the background thread are delivered.
        for (int i = 0; i < 100 && values.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one value is required; a request that answered twice fails here.
        assertEquals(1, values.size());
        return values.get(0);
    }

    /** A 200x100 JPEG, left half red, right half blue. */
    private static byte[] redBlueJpeg() {
        final Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        final Paint paint = new Paint();
        paint.setColor(Color.RED);
        // The rectangle spans x 0 to 100 of the 200-pixel width, which is the left half.
        canvas.drawRect(0, 0, 100, 100, paint);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps JPEG colour drift small enough for assertColor.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** A transparent PNG with a green band over its top fifth. */
    private File greenBandFilter() throws Exception {
        // 40x50 is the same 4:5 ratio as the prepared picture, and 10 of 50 rows is the top fifth;
        // the rest stays transparent.
        final Bitmap bitmap = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        new Canvas(bitmap).drawRect(0, 0, 40, 10, paint);
        final File file = new File(mApp.getCacheDir(), "filter.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void assertColor(int expected, int actual) {
        // Allows each channel to be off by up to 59 and ignores alpha: expected red (255,0,0)
        // accepts (230,20,10) but not (180,0,0).
        final boolean near = Math.abs(Color.red(expected) - Color.red(actual)) < 60
                && Math.abs(Color.green(expected) - Color.green(actual)) < 60
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 60;
        // The mask drops alpha so the message shows six-digit RGB.
        assertTrue(String.format("expected #%06X, got #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF), near);
    }
}
