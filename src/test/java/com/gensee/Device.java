/*
 * Sets up the Robolectric device that the tests share. It registers camera info with ShadowCamera,
 * builds a set-up Activity and advances the main looper so posted UI work runs. It also fires
 * surfaceCreated on a SurfaceView's holder and captures System.out while a task runs. Every helper
 * works on global Robolectric state or on System.out, so cameras have to be registered before any
 * code asks for them.
 */
package com.gensee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** The device's part in the tests: cameras, the UI thread, surfaces, and the engine stand-in's output. */
public final class Device {

    /**
     * Camera ids as given to ShadowCamera.addCameraInfo, which tests compare with
     * ShadowCamera.getLastOpenedCameraId.
     */
    public static final int BACK = 0, FRONT = 1;

    /** Camera 0 faces back, camera 1 front. */
    public static void twoCameras() {
        camera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        camera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    /**
     * Registers one camera with Robolectric: facing is a CameraInfo constant and orientation is in
     * degrees.
     */
    public static void camera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs the tasks that fall due in
     * that window, such as a camera open posted to the UI thread.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Calls surfaceCreated on every callback registered with the view's holder so views waiting
     * for a surface can go on. The same holder is returned so a test can later pass it to
     * surfaceDestroyed.
     */
    public static SurfaceHolder createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    /** What the engine stand-in printed while the task ran, waiting up to 5 s for a line. */
    public static String engineOutput(Runnable task) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Autoflush makes each println land in bytes at once, which the polling loop below depends
        // on.
        System.setOut(new PrintStream(bytes, true));
        try {
            task.run();
            // Waits at most 250 sleeps of 20 ms, that is 5 s, and stops at the first newline.
            // Anything printed after that moment is not captured.
            for (int i = 0; i < 250 && !bytes.toString().contains("\n"); i++) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            // Restored in finally so later tests print normally even when the task throws.
            System.setOut(old);
        }
        return bytes.toString();
    }
}
