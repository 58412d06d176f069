/*
 * Tests LocalVideoView and LocalTextureVideoView against two registered cameras while the engine
 * capture started in @Before is running. One shared scenario drives both views through open,
 * preview, reopen, orientation, camera switch and close. It checks which camera is opened and
 * released and what each preview frame reports on System.out. Other tests cover a texture
 * destroyed and made again during capture, and the permission listener when no camera opens. Every
 * test ends with stopCaptureVideo.
 */
package com.gensee.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import com.gensee.Device;
import com.gensee.room.RTRoom;
import com.gensee.routine.IRTEvent;
import com.gensee.video.AbsVideoBase;
import com.gensee.video.VideoParam;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** LocalVideoView and LocalTextureVideoView, each as an app and the device use it. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoViewTest {

    /**
     * 640*480*3/2 = 460800 bytes, the bytes= value the engine line reports.
     */
    static final byte[] FRAME = new byte[640 * 480 * 3 / 2];
    final IRTEvent.IVideoEvent engine = RTRoom.getIns().getVideoEvent();
    final Activity activity = Device.activity();
    final AtomicInteger permissionAsked = new AtomicInteger();

    @Before
    public void engineCaptures() {
        Device.twoCameras();
        ((AbsVideoBase) engine).setLocalVideoView(null);
        // Starts capture with handle 4, which then appears as handle=4 in each frame line.
        assertTrue(engine.startCaptureVideo(4, engine.getDeviceName(0), 640, 480, 15));
    }

    @After
    public void engineStops() {
        engine.stopCaptureVideo();
    }

    static String sendFrame(Camera camera) {
        // trim drops the newline so lines compare exactly.
        return Device.engineOutput(() -> shadowOf(camera).invokePreviewCallback(FRAME)).trim();
    }

    /** open, preview, orientation, switch and close, the same for both views. */
    static void openPreviewRotateSwitchClose(Function<Object, Boolean> open, Supplier<Camera> camera,
            IntConsumer orientation, Runnable switchCamera, Supplier<Boolean> close) {
        open.apply(new VideoParam(1280, 960, 15, 0));
        Device.idle(300);
        Camera front = camera.get();
        assertNotNull(front);
        assertEquals(Device.FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isPreviewing());
        Camera.Parameters parameters = front.getParameters();
        // The camera previews at 640 wide although 1280x960 was asked for. The engine line still
        // reports the requested 1280x960.
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(ImageFormat.YV12, parameters.getPreviewFormat());
        assertEquals("engine: frame handle=4 width=1280 height=960 format=16 bitCount=0 rotate=0 bytes=460800", sendFrame(front));
        // opened again while previewing: the held camera is let go first
        open.apply(new VideoParam(1280, 960, 15, Device.FRONT));
        Device.idle(300);
        assertTrue(shadowOf(front).isReleased());
        front = camera.get();
        assertTrue(shadowOf(front).isPreviewing());

        // Orientation 1 sets display orientation 90 on the front camera and frames report
        // rotate=90.
        orientation.accept(1);
        assertEquals(90, shadowOf(front).getDisplayOrientation());
        assertTrue(sendFrame(front).contains("rotate=90 "));

        switchCamera.run();
        Camera back = camera.get();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(Device.BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isPreviewing());
        // After the switch the back camera's frames report rotate=270, and orientation 2 gives
        // display orientation 0.
        assertTrue(sendFrame(back).contains("rotate=270 "));
        orientation.accept(2);
        assertEquals(0, shadowOf(back).getDisplayOrientation());

        assertTrue(close.get());
        assertNull(camera.get());
        assertTrue(shadowOf(back).isReleased());
    }

    @Test
    public void surfaceViewOpensPreviewsRotatesSwitchesAndCloses() {
        LocalVideoView view = new LocalVideoView(activity);
        activity.setContentView(view);
        Device.createSurface(view);
        openPreviewRotateSwitchClose(view::open, view::getCamera, view::setOrientation, view::doCameraSwitch, view::close);
    }

    @Test
    public void textureViewOpensPreviewsRotatesSwitchesAndCloses() {
        LocalTextureVideoView view = new LocalTextureVideoView(activity);
        activity.setContentView(view);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        openPreviewRotateSwitchClose(view::open, view::getCamera, view::setOrientation, view::doCameraSwitch, view::close);
    }

    @Test
    public void textureViewReopensOnANewTextureWhileCapturing() {
        LocalTextureVideoView view = new LocalTextureVideoView(activity);
        activity.setContentView(view);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        view.open(new VideoParam(640, 480, 15, 0));
        Device.idle(300);
        Camera first = view.getCamera();
        // Destroying the texture releases the camera. A new texture reopens it only while the view
        // is open, which is why no camera comes back after close.
        view.onSurfaceTextureDestroyed(null);
        assertTrue(shadowOf(first).isReleased());
        assertNull(view.getCamera());
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        assertTrue(shadowOf(view.getCamera()).isPreviewing());
        view.close();
        view.onSurfaceTextureDestroyed(null);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        assertNull(view.getCamera());
    }

    @Test
    public void eitherViewAsksForThePermissionWhenNoCameraOpens() {
        // Both registered cameras face back. Neither view opens a camera, and each asks its
        // permission listener once, giving a count of 2.
        ShadowCamera.clearCameraInfo();
        Device.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        Device.camera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        LocalVideoView surfaceView = new LocalVideoView(activity);
        LocalTextureVideoView textureView = new LocalTextureVideoView(activity);
        activity.setContentView(surfaceView);
        activity.addContentView(textureView, new android.view.ViewGroup.LayoutParams(10, 10));
        Device.createSurface(surfaceView);
        textureView.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        surfaceView.setOnCameraPermissionListener(permissionAsked::incrementAndGet);
        textureView.setOnCameraPermissionListener(permissionAsked::incrementAndGet);
        surfaceView.open(new VideoParam(640, 480, 15, 0));
        textureView.open(new VideoParam(640, 480, 15, 0));
        Device.idle(300);
        assertEquals(2, permissionAsked.get());
        assertNull(surfaceView.getCamera());
        assertNull(textureView.getCamera());
    }
}
