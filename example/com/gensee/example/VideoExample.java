/*
 * A Robolectric test, also runnable through main, that drives the video library end to end and
 * prints each step. It sets up a device with two cameras and GL ES 2.0, registers an
 * IVideoCallBack, and places a local capture view, a beauty view and a decoding view in one
 * layout. It then plays the engine: it queries cameras, starts capture, feeds preview frames and
 * H.264 units, and builds a roster. Last, it stops capture and releases everything. The local view
 * is closed before the beauty view opens a camera.
 */
package com.gensee.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.gensee.Device;
import com.gensee.callback.IVideoCallBack;
import com.gensee.room.RTRoom;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.UserInfo;
import com.gensee.user.UserManager;
import com.gensee.video.AbsVideoBase;
import com.gensee.video.VideoParam;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.view.GSAutoDecodeView;
import com.gensee.view.LocalVideoView;
import com.gensee.view.beauty.GSLocalVideoView;
import com.gensee.view.beauty.GSTextureView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The library as an app uses it, in an Activity under Robolectric. The example also plays the
 * engine's part (the IVideoEvent calls) and the device's (cameras, preview frames, surfaces).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(VideoExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void step(String what) {
        System.out.println("example: " + what);
    }

    /**
     * Advances the main looper's clock so queued main-thread work runs, then sleeps for the same
     * time so background threads can catch up.
     */
    static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    @Test
    public void run() throws Exception {
        // The device: a back and a front camera, GL ES 2.0.
        Device.twoCameras();
        Activity activity = Device.activity();
        ConfigurationInfo gles = new ConfigurationInfo();
        // 0x20000 is GL ES 2.0, with the major version in the high 16 bits and the minor in the
        // low.
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);

        // The app: its callback, a local view for the engine, a beauty view and a remote view.
        AbsVideoBase video = (AbsVideoBase) RTRoom.getIns().getVideoEvent();
        video.setVideoCallBack(new IVideoCallBack() {
            public void onVideoJoinConfirm(boolean isOk) { step("callback: join confirmed " + isOk); }
            public void onVideoCameraAvailiable(boolean isAvailiable) { step("callback: camera available " + isAvailiable); }
            public void onVideoCameraOpened() { step("callback: camera opened"); }
            public void onVideoCameraClosed() { step("callback: camera closed"); }
            public void onVideoJoin(UserInfo user) { step("callback: " + user.getName() + " joined the video"); }
            public void onVideoLeave(long userId) { step("callback: user " + userId + " left the video"); }
            public void onVideoDisplay(UserInfo user) { step("callback: display " + user.getName()); }
            public void onVideoActived(UserInfo user, boolean bActived) { step("callback: " + user.getName() + " active " + bActived); }
            public void onVideoUndisplay(long userId) { step("callback: undisplay " + userId); }
            public void onVideoDataRender(long userId, int width, int height, int frameFormat, float displayRatio, byte[] data) {
                step("callback: frame of user " + userId + ", " + width + "x" + height);
            }
        });
        LocalVideoView localView = new LocalVideoView(activity);
        GSLocalVideoView beautyView = new GSLocalVideoView(activity);
        GSAutoDecodeView remoteView = new GSAutoDecodeView(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(localView, 320, 240);
        layout.addView(beautyView, 320, 240);
        layout.addView(remoteView, 320, 240);
        activity.setContentView(layout);
        // Makes the local view the target of engine-started capture, before startCaptureVideo is
        // called.
        video.setLocalVideoView(localView);
        Device.createSurface(localView);
        step("views set up; the local view is the engine's capture view");

        // The engine asks for cameras and starts capture.
        IRTEvent.IVideoEvent engine = RTRoom.getIns().getVideoEvent();
        int cameras = engine.getNumberOfCameras();
        step("engine: " + cameras + " cameras");
        // Keeps the first device name, which startCaptureVideo later gets as uniq.
        String first = null;
        for (int i = 0; i < cameras; i++) {
            String name = engine.getDeviceName(i);
            first = first == null ? name : first;
            step("engine: camera " + i + " is \"" + name + "\"");
        }
        step("engine: startCaptureVideo gives " + engine.startCaptureVideo(1, first, 320, 240, 15));
        // Gives the capture start time to open a camera before its id is read.
        idle(300);
        step("local view opened camera " + ShadowCamera.getLastOpenedCameraId());
        for (int i = 0; i < 2; i++) {
            // Two empty YV12 buffers of 320*240*3/2 = 115200 bytes each, the size of one 320x240
            // frame: a full-size Y plane plus quarter-size V and U planes.
            shadowOf(localView.getCamera()).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        }
        engine.onVideoJoin(new UserInfo(2, "bob", UserInfo.ROLE_ATTENDEE, false));
        localView.close();
        step("local view closed: the beauty view takes the camera over");

        // The beauty view sends its filtered frames to the video module.
        beautyView.open(new VideoParam(320, 240, 15, 0), (IVideoCoreInterface) engine);
        idle(10);
        ((GSTextureView) beautyView.getChildAt(0)).onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        step("beauty view opened camera " + ShadowCamera.getLastOpenedCameraId());
        for (int i = 0; i < 3; i++) {
            idle(200);
            // Each frame waits 200 ms first so the render thread can draw and the send thread
            // convert the previous one.
            shadowOf(beautyView.getCamera()).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        }
        idle(200);

        // The remote view decodes H.264 frames: SPS, PPS, then slices.
        Device.createSurface((SurfaceView) remoteView.getChildAt(0));
        for (int type : new int[] {7, 8, 5, 1, 1}) {
            // Each unit is a 4-byte start code and then a NAL header: types 7 (SPS) and 8 (PPS)
            // come first, then 5 (an IDR slice) and two 1s (non-IDR slices).
            remoteView.onReceiveFrame(new byte[] {0, 0, 0, 1, (byte) type, 0, 0, 0}, 640, 360);
        }
        idle(100);
        // A visibility of 0 is View.VISIBLE.
        step("remote view: default image " + (remoteView.getChildAt(1).getVisibility() == 0 ? "shown" : "hidden")
                + ", surface " + remoteView.getChildAt(0).getLayoutParams().width + "x" + remoteView.getChildAt(0).getLayoutParams().height);

        // The roster, sorted.
        UserManager users = UserManager.getIns();
        // Users join out of id order and with different roles, and bob's hand is raised, so the
        // printed order shows how getSortUserList sorts.
        users.userJoin(new UserInfo(3, "carol", UserInfo.ROLE_ATTENDEE, false), 3);
        users.userJoin(new UserInfo(2, "bob", UserInfo.ROLE_ATTENDEE, true), 3);
        users.userJoin(new UserInfo(1, "alice", UserInfo.ROLE_HOST, false), 3);
        StringBuilder sorted = new StringBuilder();
        for (UserInfo user : users.getSortUserList()) {
            sorted.append(' ').append(user.getName());
        }
        step("roster, sorted:" + sorted);

        step("engine: stopCaptureVideo gives " + engine.stopCaptureVideo());
        // Shows whether stopCaptureVideo let go of the local view's camera.
        step("local view camera after stop: " + localView.getCamera());
        // The beauty view is closed before it is released, and the video module is released last.
        beautyView.close();
        beautyView.release();
        video.release();
        step("done");
    }
}
