/*
 * Launches the app as the launcher would and dumps the resulting screen. It makes sure the local
 * test servers are running, builds SplashActivity, takes the intent the splash started, and builds
 * CUEActivity with that intent. It then waits about three seconds, stepping real time and the main
 * looper together, prints every shown non-empty text, and draws the decor view into a PNG file.
 */
package com.selrodor.lightshow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrodor.live.CUEActivity;
import com.selrodor.live.testing.TestServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher would, under Robolectric: the application from the manifest,
 * SplashActivity, then the activity it starts, with that intent. After a few seconds of the main
 * looper it prints the screen's visible texts and writes target/screenshot.png. Not part of the
 * test run: README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestServers.ensureCueServer();
        TestServers.startMosquitto();

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent next = shadowOf(splash).getNextStartedActivity();
        final CUEActivity activity = Robolectric.buildActivity(CUEActivity.class, next).setup().get();
        // There are 30 rounds of 100 ms real sleep plus 100 ms of looper time. The sleep lets
        // background threads make progress, while the looper step runs their main-thread
        // callbacks.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        final View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getName() + ":");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
        // side is zero.
        final Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Walks the tree depth first and skips whole subtrees that are not shown; isShown is false if
     * the view or any ancestor is not visible.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
