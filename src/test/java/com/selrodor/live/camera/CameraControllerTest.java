/*
 * Tests CameraController against Robolectric's shadow camera. setUp registers a back camera at
 * orientation 90 and a high-quality profile for camera 0, then initialises a fresh controller.
 * Each test attaches a texture and starts or stops the preview in a set order before acting. The
 * shared listener stores each picture's camera orientation, so the list's size counts delivered
 * pictures. Torch state is read back by reflection from the controller's own camera parameters and
 * polled rather than read once. The last tests call CameraUtils' preview size choice and
 * CameraPreviewScaleManager's centre crop matrix directly, with no controller involved.
 */
package com.selrodor.live.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Size;
import android.view.TextureView;

import com.selrodor.live.camera.scale.CameraPreviewScaleManager;
import com.selrodor.live.camera.scale.ScalableType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 13: CameraController on Robolectric's back camera: picture, recording and torch need a
 * running preview; the preview size and centre crop rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

    private Context mContext;
    private CameraController mController;
    /**
     * One entry per delivered picture, holding the camera orientation it reported; with setUp's
     * camera every entry should be 90.
     */
    private final List<Integer> mPictures = new ArrayList<>();
    private final CameraController.OnPictureTakenListener mListener = new CameraController.OnPictureTakenListener() {
        @Override
        public void onShutter() {
        }

        @Override
        public void onPictureTaken(byte[] data, int deviceOrientation, int cameraOrientation) {
            mPictures.add(cameraOrientation);
        }
    };

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Pictures report this 90, and recordings add it to the device rotation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Registered for camera 0 before initCamera, so the profile already exists whenever the
        // controller asks for one.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                60, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                8_000_000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 128_000, 44_100, 2));
        mController = new CameraController();
        // Every test starts here, with the camera initialised but no texture and no running
        // preview.
        mController.initCamera(mContext, CameraUtils.BACK_CAMERA, true, true);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so every test's camera is released.
        mController.release();
    }

    private void attachTexture() {
        // A portrait 1080x1920 texture; the recording size test expects these sides, swapped on
        // quarter turns.
        mController.setPreviewTexture(new SurfaceTexture(0), new TextureView(mContext), 1080, 1920, false, 0);
    }

    @Test
    public void pictureIsTakenOnlyWithRunningPreview() {
        // Two refused calls come first: one with neither texture nor preview, one with only a
        // texture. Neither adds a picture.
        mController.takePicture(mListener);
        attachTexture();
        mController.takePicture(mListener);
        assertTrue(mPictures.isEmpty());

        mController.startPreview();
        mController.takePicture(mListener);
        // Exactly one picture, with the back camera's orientation of 90.
        assertEquals(Arrays.asList(90), mPictures);

        mController.stopPreview();
        // Once the preview has stopped, the count stays at one.
        mController.takePicture(mListener);
        assertEquals(1, mPictures.size());
    }

    @Test
    public void recordingStartsOnlyWithRunningPreview() {
        final File output = new File(mContext.getCacheDir(), "clip.mp4");
        // Refused twice: first with no texture, then with a texture but no preview.
        assertFalse(mController.startRecording(output));
        attachTexture();
        assertFalse(mController.startRecording(output));

        mController.startPreview();
        assertTrue(mController.startRecording(output));
        // While recording, both a second start and a picture are refused.
        assertFalse("second start while recording", mController.startRecording(output));
        mController.takePicture(mListener);
        assertTrue("no picture while recording", mPictures.isEmpty());
        // The first stop returns the output file's Uri; a second stop returns null because nothing
        // is recording.
        assertEquals(Uri.fromFile(output), mController.stopRecording());
        assertNull(mController.stopRecording());
    }

    @Test
    public void recordingSizeIsTheTextureTurnedByTheTotalRotation() {
        attachTexture();
        mController.startPreview();
        final List<String> sizes = new ArrayList<>();
        // Swaps in a dynamic proxy for CameraRecorder. It logs prepare's second, fourth and fifth
        // arguments as "rotation:WxH", answers true for prepare and false for any other boolean
        // method, and returns null for everything else.
        ReflectionHelpers.setField(mController, "mCameraRecorder", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CameraRecorder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("prepare")) sizes.add(args[1] + ":" + args[3] + "x" + args[4]);
                    return method.getReturnType() == boolean.class ? method.getName().equals("prepare") : null;
                }));
        for (int device : new int[]{0, 90, 180, 270}) {
            // Sets the device rotation by reflection. Example: device 90 plus camera 90 is 180, a
            // half turn, so the size stays 1080x1920; device 270 plus 90 wraps to 0.
            ReflectionHelpers.setField(mController.getDeviceOrientationUtil(), "orientation", new DeviceOrientationUtil.Orientation(0, device));
            assertTrue(mController.startRecording(new File(mContext.getCacheDir(), "clip.mp4")));
        }
        // the back camera is at 90: a 1080x1920 texture turned by 90 or 270 is recorded 1920x1080
        assertEquals(List.of("90:1920x1080", "180:1080x1920", "270:1920x1080", "0:1080x1920"), sizes);
    }

    @Test
    public void torchFollowsCallsOnlyWithRunningPreview() throws Exception {
        attachTexture();
        // Before the preview starts, torchOn has no effect. The 200 ms sleep gives a delayed
        // change time to show before its absence is asserted.
        mController.torchOn();
        Thread.sleep(200);
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode()));

        mController.startPreview();
        mController.torchOn();
        awaitFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mController.torchOff();
        awaitFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    @Test
    public void optimalPreviewSizeKeepsRatioWithinTargetElseNearestArea() {
        // Opens a shadow camera only because Camera.Size is an inner class and needs an instance;
        // it is released in finally.
        final Camera camera = Camera.open(0);
        try {
            final Camera.Size wide = camera.new Size(1280, 720);
            final Camera.Size square = camera.new Size(1080, 1080);
            final Camera.Size big = camera.new Size(3840, 2160);
            // Portrait 1080x1920 is compared as 1920x1080: 16:9 within bounds wins over the nearer 1:1.
            assertEquals(wide, CameraUtils.getOptimalPreviewSize(Arrays.asList(square, wide, big), 1080, 1920));
            // No size of that ratio fits: the nearest area, whatever its ratio.
            assertEquals(square, CameraUtils.getOptimalPreviewSize(Arrays.asList(square, big), 1080, 1920));
            // A null list of sizes gives null rather than throwing.
            assertNull(CameraUtils.getOptimalPreviewSize(null, 1080, 1920));
        } finally {
            camera.release();
        }
    }

    @Test
    public void centreCropScalesOneSideAroundTheMiddle() {
        // A 1080x1080 view showing a 720x1280 preview: the height is stretched, the width kept.
        final Matrix matrix = new CameraPreviewScaleManager(new Size(1080, 1080), new Size(720, 1280))
                .getScaleMatrix(ScalableType.CENTER_CROP);
        // The view's middle (540,540) and its top-left corner (0,0), mapped in place.
        final float[] points = {540, 540, 0, 0};
        matrix.mapPoints(points);
        assertEquals(540f, points[0], 0.01f);
        assertEquals(540f, points[1], 0.01f);
        assertEquals(0f, points[2], 0.01f);
        // Worked: y is scaled by 1280/720 ≈ 1.778 around 540, so the corner's y is 540 − 960 =
        // −420. The middle stays fixed, and x = 0 shows the width is not scaled.
        assertEquals(540f - 540f * 1280f / 720f, points[3], 0.5f);
    }

    private String flashMode() {
        // Reads the controller's private mCamera, so the mode is the one it actually set.
        final Camera camera = ReflectionHelpers.getField(mController, "mCamera");
        return camera.getParameters().getFlashMode();
    }

    private void awaitFlashMode(String mode) throws InterruptedException {
        // Up to 50 polls 20 ms apart, about one second. The assert after the loop then reports the
        // last mode seen if it never matched.
        for (int i = 0; i < 50 && !mode.equals(flashMode()); i++) {
            Thread.sleep(20);
        }
        assertEquals(mode, flashMode());
    }
}
