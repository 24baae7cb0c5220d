/*
 * sController holds the single activity started last, so start and close must alternate. close
 * tears that activity down and clears the cached view model factory, and start clears it again, so
 * each start builds fresh view models. loop and loopUntil advance the main looper by as much time
 * as really passes, so background threads and looper tasks move together.
 */
package com.selrodor.live.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;
import com.selrodor.live.utils.cue.CUESettings;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts CUEActivity as the splash does, with the permissions granted, the terms accepted and a
 * back camera, on the server replacement's sample data; and runs the main looper in real time.
 */
public final class LiveScreen {

    public static final String API_KEY = "demo-api-key";

    /**
     * Only one activity is tracked; a second start without close replaces the reference and leaves
     * the earlier activity running.
     */
    private static ActivityController<CUEActivity> sController;

    /**
     * Starts the app with the event data of apiKey, a file in TestServers.DATA_DIR.
     */
    public static CUEActivity start(String apiKey, String... granted) throws Exception {
        TestServers.ensureCueServer();
        // Cleared before starting too, in case an earlier test never called close.
        forgetApplication();
        final Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the permissions are already in place at
        // startup.
        shadowOf(app).grantPermissions(granted);
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only the facing is set, so the camera's orientation stays at its default.
        ShadowCamera.addCameraInfo(0, back);
        CUESettings.get(app).setTermsAccepted();
        final Intent intent = new Intent(app, CUEActivity.class).putExtra(CUEActivity.EXTRA_CUE_API_KEY, apiKey);
        // setup() takes the activity through create, start and resume.
        sController = Robolectric.buildActivity(CUEActivity.class, intent).setup();
        final CUEActivity activity = sController.get();
        final CUEDataViewModel data = ViewModelProviders.of(activity).get(CUEDataViewModel.class);
        // The event data is fetched from the test server; start waits up to 10 s for it.
        loopUntil("event data loaded", 10_000, () -> data.getCueData().getValue() != null);
        return activity;
    }

    public static CUEActivity startGranted() throws Exception {
        return start(API_KEY, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Pauses and destroys the activity started last, which stops the engine's listening and frees
     * the camera.
     */
    public static void close() {
        if (sController != null) {
            // Called in lifecycle order, so the activity goes through pause, stop and destroy.
            sController.pause().stop().destroy();
            sController = null;
        }
        forgetApplication();
    }

    /**
     * The view model factory keeps the first Application it is given for the whole JVM: later
     * tests' view models would use that test's files, settings and receivers.
     */
    private static void forgetApplication() {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    /**
     * The screen shown in CUEFragment's container.
     */
    public static Fragment screen(CUEActivity activity) {
        final Fragment container = activity.getSupportFragmentManager().findFragmentById(R.id.cue_fragment);
        // Returns null when nothing is shown yet; callers test it with instanceof, which treats
        // null as false.
        return container.getChildFragmentManager().findFragmentById(R.id.cue_fragment_container);
    }

    /** The colour of the Live screen's background, 0 if it has none. */
    public static int background(CUEActivity activity) {
        final Drawable background = activity.findViewById(R.id.cue_light_show).getBackground();
        // Returns 0 both when there is no background and when the background is not a plain
        // colour.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    public static void loop(long millis) throws InterruptedException {
        // Works in 50 ms steps that round up: 120 ms takes three steps (150 ms), and 0 takes none.
        // Each step sleeps for real and then moves the looper clock by the same 50 ms.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void loopUntil(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        // The first idle runs tasks that are already due, so a condition already met costs no
        // waiting.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition, so a condition that holds by the
            // last check still passes.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            loop(50);
        }
    }
}
