/*
 * Tests GSLocalVideoView and GSVideoCapture on a device set up to report GLES 2 support and to
 * have two cameras. The first test sends preview frames from the view's camera to the engine with
 * beauty on, with beauty off, and with a shadow hardware encoder. The other tests build a bare
 * GSVideoCapture through the capture helper, whose sink records every VideoParam it is sent. They
 * read the renderer's private rotation and flip fields through field and drawnWith, and check
 * which buffers addData passes on.
 */
package com.gensee.view.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import com.gensee.Device;
import com.gensee.beauty.GPUImageRenderer;
import com.gensee.room.RTRoom;
import com.gensee.routine.IRTEvent;
import com.gensee.video.AbsVideoBase;
import com.gensee.video.VideoParam;
import com.gensee.videoparam.IVideoCoreInterface;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class GSLocalVideoViewTest {

    final Activity activity = Device.activity();
    final byte[] frame = new byte[320 * 240 * 3 / 2];

    @Before
    public void glEs2Device() {
        ConfigurationInfo info = new ConfigurationInfo();
        // 0x20000 is how reqGlEsVersion encodes GLES 2.0, with the major version in the upper 16
        // bits.
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        Device.twoCameras();
    }

    @Test
    public void beautyViewSendsItsFramesToTheEngine() {
        IRTEvent.IVideoEvent engine = RTRoom.getIns().getVideoEvent();
        ((AbsVideoBase) engine).setLocalVideoView(null);
        // Handle 5 is the value the expected frame line must carry.
        engine.startCaptureVideo(5, engine.getDeviceName(0), 320, 240, 15);
        GSLocalVideoView view = new GSLocalVideoView(activity);
        activity.setContentView(view);
        view.open(new VideoParam(320, 240, 15, 0), (IVideoCoreInterface) engine);
        Device.idle(10);
        Camera camera = view.getCamera();
        assertNotNull(camera);
        ((GSTextureView) view.getChildAt(0)).onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);

        String line = "engine: frame handle=5 width=320 height=240 format=16 bitCount=0 rotate=0 bytes=115200";
        // One preview may not be enough for the engine to print, so sendUntil retries.
        assertTrue(sendUntil(camera, line).contains(line));
        // Frames must reach the engine in the same form whether beauty is off or switched back on.
        view.switchBeauty(false);
        assertTrue(sendUntil(camera, line).contains(line));
        view.switchBeauty(true);
        assertTrue(sendUntil(camera, line).contains(line));

        // The shadow AVC encoder writes a fixed 5-byte output, so with hardware encoding on, the
        // engine reports bytes=5 instead of the raw 115200.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frame.length, 64, (in, out) -> out.put(new byte[] {0, 0, 0, 1, 0x67})));
        view.setHardEncode(true);
        assertTrue(sendUntil(camera, "bytes=5\n").contains("bytes=5\n"));

        // Close drops and releases the camera, and release is called after it.
        view.close();
        assertNull(view.getCamera());
        assertTrue(shadowOf(camera).isReleased());
        view.release();
        engine.stopCaptureVideo();
    }

    /** Preview frames until the engine prints what is expected, at most 20. */
    String sendUntil(Camera camera, String expected) {
        String printed = "";
        // The loop stops at the first output that contains the expected text. After 20 misses it
        // returns the last output, so the caller's assert fails.
        for (int i = 0; i < 20 && !printed.contains(expected); i++) {
            printed = Device.engineOutput(() -> shadowOf(camera).invokePreviewCallback(frame));
        }
        return printed;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class and not at its superclasses, so the
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The rotation and flips that the renderer draws with once its queued tasks have run. */
    static String drawnWith(GSVideoCapture capture) throws Exception {
        GPUImageRenderer renderer = (GPUImageRenderer) field(capture, "mRenderer");
        renderer.onDrawFrame(null);
        // Builds strings such as "ROTATION_270 flipped" or "NORMAL mirrored" from the rotation's
        // name and the two flip flags.
        return field(renderer, "mRotation") + (((Boolean) field(renderer, "mFlipHorizontal")) ? " mirrored" : "")
                + (((Boolean) field(renderer, "mFlipVertical")) ? " flipped" : "");
    }

    static GSVideoCapture capture(Context context, List<VideoParam> sent) {
        GSVideoCapture capture = new GSVideoCapture(context, new GSTextureView(context));
        // The callback returns false for the preview holder but says the holder is created, and
        // the context it hands out is the one that decides whether display rotation is used.
        capture.setOnCaptureCallBack(new com.gensee.view.VideoCapture.OnCaptureCallBack() {
            @Override
            public boolean onSetPreviewHolder(Camera camera) {
                return false;
            }

            @Override
            public boolean isHolderCreated() {
                return true;
            }

            @Override
            public Context getContext() {
                return context;
            }
        });
        // The sink returns the buffer length as the amount it took.
        capture.open(new VideoParam(320, 240, 15, 0), (data, vp) -> {
            sent.add(vp);
            return data.length;
        });
        return capture;
    }

    @Test
    public void rotationFollowsTheDisplayAndTheCameraAndMirrorsTheFrontOne() throws Exception {
        GSVideoCapture capture = capture(activity, new ArrayList<>());
        capture.cameraOpen();
        // The first camera draws at 270 degrees with a vertical flip, and after the switch the
        // other camera draws at 90 degrees with no flip.
        assertEquals("ROTATION_270 flipped", drawnWith(capture));
        capture.doCameraSwitch();
        assertEquals("ROTATION_90", drawnWith(capture));
        // Turning the display to 180 and setting orientation 1 brings the rotation to 270.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        capture.setOrientation(1);
        assertEquals("ROTATION_270", drawnWith(capture));
        capture.release();
    }

    @Test
    public void withoutAnActivityTheOrientationAloneGivesTheRotation() throws Exception {
        // With the Application context no display is read, so only the orientation value sets the
        // rotation.
        GSVideoCapture capture = capture(RuntimeEnvironment.getApplication(), new ArrayList<>());
        capture.cameraOpen();
        assertEquals("NORMAL mirrored", drawnWith(capture));
        // Orientation is reset to 12 after each value, so each of 1, 10 and 11 is checked from the
        // same starting state.
        for (int orientation : new int[] {1, 10, 11}) {
            capture.setOrientation(orientation);
            assertEquals("ROTATION_90 flipped", drawnWith(capture));
            capture.setOrientation(12);
            assertEquals("NORMAL mirrored", drawnWith(capture));
        }
        // other values are ignored
        capture.setOrientation(3);
        // Orientation 3 leaves the stored value at 12.
        assertEquals(12, capture.getOrientation());
        capture.release();
    }

    @Test
    public void onlyWholeFramesAreSentWithTheirSize() {
        List<VideoParam> sent = new ArrayList<>();
        GSVideoCapture capture = capture(activity, sent);
        // A 4x4 frame needs 4 * 4 * 3 / 2 = 24 bytes, so 23 bytes are dropped and 24 bytes are
        // sent.
        capture.addData(new byte[23], 4, 4);
        assertEquals(0, sent.size());
        capture.addData(new byte[24], 4, 4);
        assertEquals(1, sent.size());
        assertEquals(4, sent.get(0).width);
        assertEquals(4, sent.get(0).height);
        // The frame is sent with format 16, the same value the engine lines show.
        assertEquals(16, sent.get(0).fmt);
    }
}
