/*
 * Tests the video module through the engine-facing IVideoEvent from RTRoom and its AbsVideoBase
 * side. The first test records app callbacks with a dynamic proxy. It checks that engine events
 * arrive in order on a thread named VideoEventImpl and that render data arrives on the calling
 * thread. It also checks that a released module delivers events again and that a null callback
 * receives nothing. The second test wires a LocalVideoView to two registered cameras and follows
 * startCaptureVideo, one preview frame reaching the engine, and stopCaptureVideo.
 */
package com.gensee.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import com.gensee.Device;
import com.gensee.callback.IVideoCallBack;
import com.gensee.room.RTRoom;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.UserInfo;
import com.gensee.view.LocalVideoView;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class VideoEventImplTest {

    /**
     * engineSide and video are one object seen through two types.
     */
    final IRTEvent.IVideoEvent engineSide = RTRoom.getIns().getVideoEvent();
    final AbsVideoBase video = (AbsVideoBase) engineSide;

    /** The app's callback: each call as "method args @thread". */
    static IVideoCallBack recorder(BlockingQueue<String> calls) {
        // Records each call as the method name, the arguments through deepToString and the thread
        // name. Default UserInfo strings are replaced by "user" so the text stays stable between
        // runs. Every call returns null.
        return (IVideoCallBack) Proxy.newProxyInstance(IVideoCallBack.class.getClassLoader(),
                new Class<?>[] {IVideoCallBack.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + Arrays.deepToString(args).replaceAll("com.gensee.routine.UserInfo@\\w+", "user")
                            + " @" + Thread.currentThread().getName());
                    return null;
                });
    }

    /**
     * poll gives null after 5 s, so a missing call shows up as null in the compared list rather
     * than blocking the test.
     */
    static List<String> take(BlockingQueue<String> calls, int count) throws InterruptedException {
        List<String> taken = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            taken.add(calls.poll(5, TimeUnit.SECONDS));
        }
        return taken;
    }

    @Test
    public void engineEventsReachTheAppOnTheWorkerAndFramesDirectly() throws Exception {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        video.setVideoCallBack(recorder(calls));
        UserInfo user = new UserInfo(5, "bob", UserInfo.ROLE_ATTENDEE, false);
        engineSide.onVideoJoinConfirm(true);
        engineSide.onVideoCameraAvailiable(true);
        engineSide.onVideoCameraOpened();
        engineSide.onVideoJoin(user);
        engineSide.onVideoDisplay(user);
        engineSide.onVideoActived(user, true);
        engineSide.onVideoSyncDisplay(true, new long[] {5});
        engineSide.onVideoUndisplay(5);
        engineSide.onVideoLeave(5);
        engineSide.onVideoCameraClosed();
        // onVideoSyncDisplay produces no callback, so nine calls are expected from ten events.
        assertEquals(List.of("onVideoJoinConfirm [true] @VideoEventImpl",
                "onVideoCameraAvailiable [true] @VideoEventImpl",
                "onVideoCameraOpened null @VideoEventImpl",
                "onVideoJoin [user] @VideoEventImpl",
                "onVideoDisplay [user] @VideoEventImpl",
                "onVideoActived [user, true] @VideoEventImpl",
                "onVideoUndisplay [5] @VideoEventImpl",
                "onVideoLeave [5] @VideoEventImpl",
                "onVideoCameraClosed null @VideoEventImpl"), take(calls, 9));

        engineSide.onVideoData4Render(5, 2, 2, 16, 1.5f, new byte[] {1, 2, 3, 4, 5, 6}, 4);
        // Delivered synchronously on the test thread, so poll needs no wait. The trailing 4 does
        // not appear among the callback's arguments.
        assertEquals("onVideoDataRender [5, 2, 2, 16, 1.5, [1, 2, 3, 4, 5, 6]] @" + Thread.currentThread().getName(),
                calls.poll());

        // a released module gets a new worker when used again
        ((VideoEventImpl) video).release();
        engineSide.onVideoCameraOpened();
        assertEquals("onVideoCameraOpened null @VideoEventImpl", calls.poll(5, TimeUnit.SECONDS));
        video.setVideoCallBack(null);
        engineSide.onVideoLeave(5);
        // With the callback cleared, nothing arrives within 200 ms.
        assertNull(calls.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void theEngineOpensTheLocalViewAndItsFramesReachTheEngine() {
        Device.twoCameras();
        Activity activity = Device.activity();
        LocalVideoView view = new LocalVideoView(activity);
        activity.setContentView(view);
        Device.createSurface(view);
        video.setLocalVideoView(view);
        byte[] frame = new byte[320 * 240 * 3 / 2];

        // Returns -1 while no capture is running, here before startCaptureVideo and again after
        // stopCaptureVideo.
        assertEquals(-1, video.sendVideoData(frame, new VideoParam(320, 240, 15, 0)));
        assertEquals(2, engineSide.getNumberOfCameras());
        String back = engineSide.getDeviceName(Device.BACK);
        assertEquals("Camera_0_Facing back, Orientation 90", back);
        assertEquals("Camera_1_Facing front, Orientation 270", engineSide.getDeviceName(Device.FRONT));
        // An empty device name does not start capture.
        assertFalse(engineSide.startCaptureVideo(9, "", 320, 240, 15));

        // the front camera wins over the one asked for
        assertTrue(engineSide.startCaptureVideo(9, back, 320, 240, 15));
        // Lets the camera open that was posted to the main looper run.
        Device.idle(300);
        Camera camera = view.getCamera();
        assertNotNull(camera);
        assertEquals(Device.FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        String engine = Device.engineOutput(() -> shadowOf(camera).invokePreviewCallback(frame));
        // Handle 9 comes from startCaptureVideo, and bytes = 320*240*3/2 = 115200.
        assertEquals("engine: frame handle=9 width=320 height=240 format=16 bitCount=0 rotate=0 bytes=115200\n", engine);

        assertTrue(engineSide.stopCaptureVideo());
        assertNull(view.getCamera());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(-1, video.sendVideoData(frame, new VideoParam(320, 240, 15, 0)));
        video.setLocalVideoView(null);
    }
}
