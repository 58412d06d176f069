/*
 * Tests VideoCapture against the engine taken from RTRoom, on Robolectric's shadow cameras with
 * the setup from Device.twoCameras. The first test walks one capture through its life: a failed
 * open that asks for permission, a successful open, a reopen, the frames passed on to the engine,
 * a camera switch and a close. Each preview frame is checked through the line the engine prints
 * for it. The second test checks how getOptimalPreviewSize picks from the shadow camera's preview
 * sizes.
 */
package com.gensee.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import com.gensee.Device;
import com.gensee.room.RTRoom;
import com.gensee.routine.IRTEvent;
import com.gensee.video.AbsVideoBase;
import com.gensee.video.VideoParam;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {

    @Test
    public void captureOpensSendsFramesSwitchesAndCloses() {
        Device.twoCameras();
        IRTEvent.IVideoEvent engine = RTRoom.getIns().getVideoEvent();
        ((AbsVideoBase) engine).setLocalVideoView(null);
        // Capture is started with handle 6, and that handle is what each forwarded frame reports
        // below.
        engine.startCaptureVideo(6, engine.getDeviceName(0), 320, 240, 15);
        VideoCapture capture = new VideoCapture();
        AtomicInteger permissionAsked = new AtomicInteger();
        capture.setOnCameraPermissionListener(permissionAsked::incrementAndGet);
        // No capture callback is set yet, so open returns false and calls the permission listener
        // exactly once.
        assertFalse(capture.open(new VideoParam(320, 240, 15, 0)));
        assertEquals(1, permissionAsked.get());

        capture.setOnCaptureCallBack(new VideoCapture.OnCaptureCallBack() {
            @Override
            public boolean onSetPreviewHolder(Camera camera) throws java.io.IOException {
                camera.setPreviewTexture(new SurfaceTexture(0));
                return true;
            }

            @Override
            public boolean isHolderCreated() {
                return true;
            }

            @Override
            public android.content.Context getContext() {
                return null;
            }
        });
        // Once the callback supplies a preview texture and reports its holder as created, the same
        // open succeeds.
        assertTrue(capture.open(new VideoParam(320, 240, 15, 0)));
        Camera first = capture.getCamera();
        // opened again while previewing: the held camera is let go first
        assertTrue(capture.open(new VideoParam(320, 240, 15, Device.FRONT)));
        assertTrue(shadowOf(first).isReleased());
        Camera front = capture.getCamera();
        assertEquals(Device.FRONT, ShadowCamera.getLastOpenedCameraId());
        // Portrait orientation with the front camera gives rotate=90 in the frame line below.
        capture.setOrientation(Configuration.ORIENTATION_PORTRAIT);
        // 320 * 240 * 3 / 2 = 115200, which is the byte count the engine reports.
        String sent = Device.engineOutput(() -> shadowOf(front).invokePreviewCallback(new byte[320 * 240 * 3 / 2]));
        assertEquals("engine: frame handle=6 width=320 height=240 format=16 bitCount=0 rotate=90 bytes=115200\n", sent);

        // The switch releases the front camera and opens the back one, so the same portrait
        // orientation now gives rotate=270.
        capture.doCameraSwitch();
        Camera back = capture.getCamera();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(Device.BACK, ShadowCamera.getLastOpenedCameraId());
        // An 8-byte buffer is passed on with its length unchanged, so the size of the frame is not
        // checked at this point.
        assertTrue(Device.engineOutput(() -> shadowOf(back).invokePreviewCallback(new byte[8])).contains("rotate=270 bytes=8"));

        // Close returns true, clears the camera reference and releases the back camera.
        assertTrue(capture.close());
        assertNull(capture.getCamera());
        assertTrue(shadowOf(back).isReleased());
        engine.stopCaptureVideo();
    }

    @Test
    public void previewSizeMatchesTheAspectFirstThenTheHeight() {
        Camera.Parameters parameters = Camera.open(0).getParameters();
        java.util.List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // 1280x960 is 4:3, and 960 is nearer to 480 than to 240, so the 640-wide size wins.
        assertEquals(640, VideoCapture.getOptimalPreviewSize(sizes, 1280, 960).width);
        // 300 is 60 away from 240 and 180 away from 480, so the 320-wide size wins.
        assertEquals(320, VideoCapture.getOptimalPreviewSize(sizes, 400, 300).width);
        // no 16:9 size: the nearest height, the earlier one on a tie
        assertEquals(640, VideoCapture.getOptimalPreviewSize(sizes, 1280, 720).width);
        // 360 is 120 away from both 240 and 480, and the tie goes to the 320-wide size because it
        // comes earlier in the list.
        assertEquals(320, VideoCapture.getOptimalPreviewSize(sizes, 640, 360).width);
        // A null list of sizes gives null instead of throwing.
        assertNull(VideoCapture.getOptimalPreviewSize(null, 640, 480));
    }
}
