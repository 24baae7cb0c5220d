/*
 * Shared static helpers for the screen tests. They reset per-test state, start CUEActivity with
 * the splash's intent, and wait for screens by stepping real time and the main looper together.
 * sOriginalData is the only state they share: editData saves the sample file on the first edit and
 * restoreData writes it back, so a test that edits the data must call restoreData afterwards.
 * waitUntil fails the test after 20 seconds of wall time. stop and forgetApplication clear the
 * static view model factory and register a back camera between tests.
 */
package com.selrodor.live;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrodor.lightshow.SplashActivity;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.testing.TestServers;
import com.selrodor.live.utils.cue.CUESettings;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Starts the app as StartApp does and drives its screens for the screen tests.
 */
final class AppScreens {

    /**
     * The sample data file's bytes from before the first pending edit, or null when no edit is
     * pending.
     */
    private static byte[] sOriginalData;

    static void startServers() throws Exception {
        forgetApplication();
        TestServers.ensureCueServer();
        TestServers.startMosquitto();
    }

    /** Changes the server's copy of the sample data until {@link #restoreData()}. */
    static void editData(Consumer<JsonObject> change) throws Exception {
        // Saved only once, so every edit starts from the original text; a second edit in one test
        // replaces the first rather than adding to it.
        if (sOriginalData == null) {
            sOriginalData = Files.readAllBytes(TestServers.SAMPLE_DATA);
        }
        final JsonObject data = JsonParser.parseString(new String(sOriginalData, StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(data);
        Files.write(TestServers.SAMPLE_DATA, data.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void restoreData() throws Exception {
        if (sOriginalData != null) {
            Files.write(TestServers.SAMPLE_DATA, sOriginalData);
            // Back to null, so the next test's first edit saves a fresh copy.
            sOriginalData = null;
        }
    }

    /** The permissions the onboarding asks for, granted, and its terms accepted. */
    static void grantPermissions() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        CUESettings.get(app).setTermsAccepted();
    }

    /** The splash's intent for CUEActivity, with the drawer enabled if asked. */
    static Intent splashIntent(boolean navigation) {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent next = shadowOf(splash).getNextStartedActivity();
        // The extra is added only when navigation is asked for; otherwise the intent is used
        // exactly as the splash built it.
        if (navigation) {
            next.putExtra(CUEActivity.EXTRA_CUE_ENABLE_NAVIGATION_MENU, true);
        }
        return next;
    }

    static ActivityController<CUEActivity> start(boolean navigation) {
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(CUEActivity.class, splashIntent(navigation)).setup();
    }

    /** With the permissions granted: the Live screen once the event data has arrived. */
    static ActivityController<CUEActivity> startOnLive() {
        grantPermissions();
        final ActivityController<CUEActivity> controller = start(true);
        // The activity-scoped data view model. Live is awaited only after it holds data, because
        // the screen is checked through the same fragment lookup.
        final CUEDataViewModel data = ViewModelProviders.of(controller.get()).get(CUEDataViewModel.class);
        waitUntil("event data", () -> data.getCueData().getValue() != null);
        waitForScreen(controller.get(), CUELightShowFragment.class);
        return controller;
    }

    /** Before a test: view models of this test's application, and a back camera. */
    static void forgetApplication() {
        // Clears the static AndroidViewModelFactory singleton, which holds an application, so the
        // next test's view models get that test's application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing, so camera code finds a back camera.
        ShadowCamera.addCameraInfo(0, back);
    }

    static void stop(ActivityController<? extends CUEActivity> controller) {
        // an activity whose start failed is left alone: pausing it never returns
        if (controller != null && controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            controller.pause().stop().destroy();
            // After destroy, runs 200 ms (four steps) so teardown work posted to the main looper
            // completes.
            idle(200);
        }
        // Runs even when the controller is null or its start failed.
        forgetApplication();
    }

    static void idle(long millis) {
        // One step per started 50 ms: 200 gives 4 steps, and 120 gives 3.
        for (long t = 0; t < millis; t += 50) {
            step();
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time; the condition is tested first, so one that already
        // holds returns without a step.
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for: " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(50); // the data and light show code run in real time
        } catch (InterruptedException e) {
            // An interrupt becomes an assertion failure, ending the test.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The screen shown in CUEFragment's container. */
    static Fragment screen(CUEActivity activity) {
        // CUEFragment sits in cue_fragment, and the current screen is its child in
        // cue_fragment_container; the result can be null before a child is added, which the
        // isInstance check below tolerates.
        final Fragment container = activity.getSupportFragmentManager().findFragmentById(R.id.cue_fragment);
        return container.getChildFragmentManager().findFragmentById(R.id.cue_fragment_container);
    }

    static <T extends Fragment> T waitForScreen(CUEActivity activity, Class<T> type) {
        // The screen must be of the type, resumed and have a view. All three are re-read on every
        // step, because the child fragment can be replaced while waiting.
        waitUntil(type.getSimpleName() + " shown", () -> type.isInstance(screen(activity))
                && screen(activity).isResumed() && screen(activity).getView() != null);
        return type.cast(screen(activity));
    }

    /** Clicks the view (or its nearest clickable parent) that shows this text. */
    static void clickText(View root, String text) {
        final ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case; the
        // first match is used.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("No view shows " + text, found.isEmpty());
        View target = found.get(0);
        // Climbs to the nearest ancestor with a click listener, so a title inside a menu row
        // clicks the row.
        while (!target.hasOnClickListeners()) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** Draws the window, which runs the drawer's slide (it moves in computeScroll). */
    static boolean drawn(CUEActivity activity) {
        final View root = activity.getWindow().getDecorView();
        // Returns true only so it can go first in a condition and draw on every poll.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    static void waitForClosedDrawer(CUEActivity activity) {
        final DrawerLayout drawer = activity.findViewById(R.id.cue_drawer_layout);
        // isDrawerVisible stays true while the drawer is still sliding, so both checks must be
        // false.
        waitUntil("drawer closed", () -> drawn(activity) && !drawer.isDrawerVisible(GravityCompat.START)
                && !drawer.isDrawerOpen(GravityCompat.START));
    }

    static void openDrawer(CUEActivity activity) {
        // Clicking the home menu item is what opens the drawer here.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        final DrawerLayout drawer = activity.findViewById(R.id.cue_drawer_layout);
        waitUntil("drawer open", () -> drawn(activity) && drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Opens the drawer, clicks the item with this title and waits for the drawer to close. */
    static void choose(CUEActivity activity, String title) {
        openDrawer(activity);
        // The text is searched only inside the navigation view, so the same text elsewhere on
        // screen is not clicked.
        clickText(activity.findViewById(R.id.cue_navigation_view), title);
        waitForClosedDrawer(activity);
    }
}
