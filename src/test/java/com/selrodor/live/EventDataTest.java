/*
 * Exercises the event data pipeline against the local data server. It covers the first load and
 * media prefetch, refresh by CUEDataUpdateWorker after the server file changes, and reuse of the
 * stored copy when the server is down. It also covers dropping malformed services one at a time,
 * and the rules for bundled resources, prefetch and trigger mapping. Tests that rewrite
 * TestServers.SAMPLE_DATA read the original text first and write it back in a finally block, so a
 * failed assertion never leaves edited data behind. All waiting goes through await, which polls a
 * check until it returns non-null, sleeping and advancing the main looper between polls.
 */
package com.selrodor.live;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.Gson;
import com.selrodor.lightshow.SplashActivity;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.repository.data.CUEDataRepository;
import com.selrodor.live.repository.worker.CUEDataUpdateWorker;
import com.selrodor.live.testing.TestServers;
import com.selrodor.live.utils.CUEDataPrefetchGeneratorUtil;
import com.selrodor.live.utils.cue.CUEResourcesUtils;
import com.selrodor.live.utils.cue.LightShowUtils;
import com.selrodor.live.utils.cue.mapper.LightShowsMapper;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Event data (issue 4): load, last good copy, refresh by the worker, prefetch, bad items. */
@RunWith(RobolectricTestRunner.class)
public class EventDataTest {

    /**
     * The prefix for media URLs in the resource checks; beat.mp3 under it is compared with the
     * copy in SERVER_MEDIA.
     */
    private static final String MEDIA = "http://127.0.0.1:8765/media/";
    /**
     * The local directory whose files the downloaded media must match byte for byte.
     */
    private static final Path SERVER_MEDIA = TestServers.DATA_DIR.resolve("media");

    @Test
    public void dataIsLoadedPrefetchedRefreshedAndKeptForAStartWithoutServer() throws Exception {
        TestServers.ensureCueServer();
        final String original = new String(Files.readAllBytes(TestServers.SAMPLE_DATA), UTF_8);
        try {
            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            final CUEActivity activity = Robolectric.buildActivity(CUEActivity.class,
                    shadowOf(splash).getNextStartedActivity()).setup().get();
            final CUEDataViewModel model = ViewModelProviders.of(activity).get(CUEDataViewModel.class);
            final Context context = activity.getApplicationContext();

            // The first load is awaited until the view model holds data: here the sample's two
            // light shows.
            final CUEData data = await(() -> model.getCueData().getValue());
            assertEquals("events@example.com", data.getEmail());
            assertEquals(2, data.getServices().getLightShows().size());

            // The expected local path comes from the same URL-to-file-name rule the app uses.
            final File mp3 = new File(LightShowUtils.createFileNameFromURL(context, MEDIA + "beat.mp3"));
            final File images = new File(context.getCacheDir(), "cue-images");
            // Returns true or null, so await keeps polling until the mp3 and both images are
            // present. Cached images have other names, so cached scans the whole directory.
            await(() -> sameBytes(mp3, SERVER_MEDIA.resolve("beat.mp3"))
                    && cached(images, "star.png") && cached(images, "logo.png") ? true : null);

            // New data on the server, one flash with a malformed start time; the worker runs.
            Files.write(TestServers.SAMPLE_DATA, original.replace("events@example.com", "news@example.com")
                    .replace("\"type\": 0, \"startTime\": 1100", "\"type\": 0, \"startTime\": \"soon\"")
                    .getBytes(UTF_8));
            // The worker runs directly on its own executor; success means the refresh was fetched
            // and stored.
            assertEquals(ListenableWorker.Result.success(), runUpdateWorker(context));
            // Polls until the view model shows the changed email, proving the refreshed data
            // reached it.
            final CUEData updated = await(() -> {
                final CUEData d = model.getCueData().getValue();
                return "news@example.com".equals(d.getEmail()) ? d : null;
            });
            // The third flash, whose start time is now malformed, reads back with type -1 instead
            // of being dropped, so all seven flashes remain.
            assertEquals(Arrays.asList(5, 12, -1, 1, 3, 44, 5),
                    types(updated.getServices().getLightShows().get(0)));
            assertEquals(8, updated.getServices().getLightShows().get(1).getSequence().size());

            TestServers.stopCueServer();
            // With the server stopped, a new view model needs an observer to be active;
            // loadData(false) must then still produce the refreshed data from the stored copy.
            final CUEDataViewModel second = new CUEDataViewModel((Application) context);
            second.getCueData().observeForever(d -> { });
            second.loadData(false);
            assertEquals("news@example.com", await(() -> second.getCueData().getValue()).getEmail());
        } finally {
            // Restores the file and restarts the server, because this test stopped it.
            Files.write(TestServers.SAMPLE_DATA, original.getBytes(UTF_8));
            TestServers.ensureCueServer();
        }
    }

    @Test
    public void badServicesAreDroppedAloneAndABadFileKeepsTheLastGoodCopy() throws Exception {
        TestServers.ensureCueServer();
        final String original = new String(Files.readAllBytes(TestServers.SAMPLE_DATA), UTF_8);
        try {
            final Context context = RuntimeEnvironment.getApplication();
            // Prepends a trivia game whose rulesDisplayDuration is not a number and a light show
            // whose alertTitle is an object. Each bad entry is dropped alone: two light shows and
            // one trivia game, 301, remain.
            Files.write(TestServers.SAMPLE_DATA, original
                    .replace("\"triviaGames\": [", "\"triviaGames\": [{\"service\": {\"id\": 302}, \"rulesDisplayDuration\": \"ten\"},")
                    .replace("\"lightShows\": [", "\"lightShows\": [{\"service\": {\"id\": 103}, \"alertTitle\": {}},")
                    .getBytes(UTF_8));
            final CUEData data = load(context);
            assertEquals(2, data.getServices().getLightShows().size());
            assertEquals(1, data.getServices().getTriviaGames().size());
            assertEquals(301, data.getServices().getTriviaGames().get(0).getService().getId());

            // A truncated file cannot be parsed, so the load returns the last good copy with two
            // light shows.
            Files.write(TestServers.SAMPLE_DATA, "{\"services\": ".getBytes(UTF_8));
            assertEquals(2, load(context).getServices().getLightShows().size());
        } finally {
            Files.write(TestServers.SAMPLE_DATA, original.getBytes(UTF_8));
        }
    }

    @Test
    public void localResourcesResolveByExtensionAndAreNeverFetched() {
        final Context context = RuntimeEnvironment.getApplication();
        // Bundled names are matched ignoring case and hyphens: CUE_Hea-der.png resolves to
        // cue_header, and a .WAV file resolves to a raw resource.
        assertEquals(R.drawable.cue_header, CUEResourcesUtils.parseLocalResId(context, "cue-bundle://CUE_Hea-der.png"));
        assertEquals(R.raw.cue_answer_correct,
                CUEResourcesUtils.parseLocalResId(context, "cue-bundle://Cue_Answer_Correct.WAV"));
        // The result is 0 for an unknown extension, a non-bundle URL or a missing resource.
        assertEquals(0, CUEResourcesUtils.parseLocalResId(context, "cue-bundle://cue_header.html"));
        assertEquals(0, CUEResourcesUtils.parseLocalResId(context, MEDIA + "cue_header.png"));
        assertEquals(0, CUEResourcesUtils.parseLocalResId(context, "cue-bundle://missing.png"));

        // Resource type is chosen from the extension, ignoring case; anything else gives
        // "unknown".
        assertEquals("drawable", CUEResourcesUtils.getResourceType(MEDIA + "a.JPEG"));
        assertEquals("raw", CUEResourcesUtils.getResourceType(MEDIA + "beat.mp3"));
        assertEquals("unknown", CUEResourcesUtils.getResourceType(MEDIA + "event.html"));
        assertFalse(CUEResourcesUtils.INSTANCE.checkExtension("png", "png"));

        // A bundled URL is never fetched, so prefetch returns false.
        assertFalse(CUEResourcesUtils.prefetch(context, "cue-bundle://cue_header.png"));
    }

    @Test
    public void prefetchInTheLiveAppTakesOnlyDemoServicesAndMappersKeepTheFirstHolder() {
        final Application app = RuntimeEnvironment.getApplication();
        // Three shows, each with one remote URL and one bundled URL. The third has triggers 1.2.1
        // and 1.1.1, so 1.1.1 belongs to two shows.
        final CUEData data = new Gson().fromJson("{\"demoTriggerLightShow\": \"1.2.1\", \"services\": {\"lightShows\": ["
                + show("http://h/a.png", "1.1.1") + "," + show("http://h/b.mp3", "9.1.3") + ","
                + show("http://h/c.png", "1.2.1", "1.1.1") + "]}}", CUEData.class);

        CUEInit.initialize(app, "demo-api-key", false);
        // With this key, every remote URL is prefetched and bundled URLs never are.
        assertEquals(set("http://h/a.png", "http://h/b.mp3", "http://h/c.png"),
                CUEDataPrefetchGeneratorUtil.INSTANCE.invoke(data, app));
        // With an empty key, only b.mp3 (trigger 9.1.3) and c.png (trigger 1.2.1, the data's
        // demoTriggerLightShow) are prefetched.
        CUEInit.initialize(app, "", false);
        assertEquals(set("http://h/b.mp3", "http://h/c.png"),
                CUEDataPrefetchGeneratorUtil.INSTANCE.invoke(data, app));

        // Keys are trigger symbols in first-seen order. 1.1.1 appears in shows 0 and 2 and maps to
        // show 0, so the first holder is kept.
        final Map<String, LightShow> shows = new LightShowsMapper().map(data);
        final List<LightShow> all = data.getServices().getLightShows();
        assertEquals(Arrays.asList("1.1.1", "9.1.3", "1.2.1"), new ArrayList<>(shows.keySet()));
        assertEquals(all.get(0), shows.get("1.1.1"));
        assertEquals(all.get(2), shows.get("1.2.1"));
    }

    private static String show(String url, String... symbols) {
        // String.join makes one symbol object per argument: two symbols give two trigger objects.
        return "{\"service\": {\"id\": 1, \"triggers\": [{\"symbol\": \"" + String.join("\"}, {\"symbol\": \"", symbols)
                + "\"}]}, \"lightShowJson\": ["
                + "{\"type\": 12, \"url\": \"" + url + "\"}, {\"type\": 12, \"url\": \"cue-bundle://cue_header.png\"}]}";
    }

    private static Set<String> set(String... urls) {
        return new HashSet<>(Arrays.asList(urls));
    }

    private static CUEData load(Context context) throws Exception {
        // Runs the repository directly and returns the first value it posts, waiting until one
        // arrives.
        final LiveData<CUEData> live = new CUEDataRepository(context).invoke(true);
        final List<CUEData> values = new ArrayList<>();
        live.observeForever(values::add);
        return await(() -> values.isEmpty() ? null : values.get(0));
    }

    private static ListenableWorker.Result runUpdateWorker(Context context) throws Exception {
        // One thread serves as both the worker's background executor and its task executor, and is
        // shut down after the result.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            final WorkerParameters params = new WorkerParameters(UUID.randomUUID(),
                    new Data.Builder().putString(CUEDataUpdateWorker.ARG_API_KEY, "demo-api-key").build(),
                    Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, executor,
                    new WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), null, null);
            // startWork returns a future; the test waits up to 30 seconds for its result.
            return new CUEDataUpdateWorker(context, params).startWork().get(30, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    private static List<Integer> types(LightShow show) {
        final List<Integer> types = new ArrayList<>();
        for (Flash flash : show.getSequence()) {
            types.add((int) flash.getType());
        }
        return types;
    }

    private static boolean cached(File dir, String media) throws Exception {
        final File[] files = dir.listFiles();
        // listFiles returns null for a missing directory, which is treated as an empty one.
        for (File file : files != null ? files : new File[0]) {
            if (sameBytes(file, SERVER_MEDIA.resolve(media))) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameBytes(File file, Path expected) throws Exception {
        // A missing file gives false before any read is attempted.
        return file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(expected));
    }

    /**
     * Unlike Supplier, a check may throw, so it can read files.
     */
    interface Check<T> {
        T get() throws Exception;
    }

    private static <T> T await(Check<T> check) throws Exception {
        // Up to 400 polls, each with 50 ms of sleep, about 20 seconds in all before the timeout.
        for (int i = 0; i < 400; i++) {
            final T value = check.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        throw new AssertionError("Timed out");
    }
}
