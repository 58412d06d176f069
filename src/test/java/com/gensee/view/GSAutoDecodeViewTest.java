/*
 * Tests GSAutoDecodeView end to end. Once attached, its first child is a SurfaceView and its
 * second a default image. Frames passed to onReceiveFrame reach a decoder only after the surface
 * exists and only after the parameter sets. By the end the default image is gone and the surface
 * is sized to the video's aspect ratio.
 */
package com.gensee.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import com.gensee.Device;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class GSAutoDecodeViewTest {

    @Test
    public void framesReachTheDecoderAndTheSurfaceFitsTheVideo() throws Exception {
        List<Integer> decoded = new CopyOnWriteArrayList<>();
        // Records the NAL type byte, index 4, of each input the codec takes.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> decoded.add((int) in.get(4))));
        Activity activity = Device.activity();
        GSAutoDecodeView view = new GSAutoDecodeView(activity);
        activity.setContentView(view);
        Device.idle(100);
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        View defaultImage = view.getChildAt(1);

        // Sent before any surface exists, so this type-5 frame never reaches the codec.
        view.onReceiveFrame(new byte[] {0, 0, 0, 1, 5, 1}, 640, 360);
        SurfaceHolder holder = Device.createSurface(surface);
        // This all-zero buffer has type 0 at index 4 and does not reach the codec. The type-1
        // frame after it comes before any parameter set and is dropped, so the image is still
        // visible.
        view.onReceiveFrame(new byte[640 * 360 * 2], 640, 360);
        view.onReceiveFrame(new byte[] {0, 0, 0, 1, 1, 1}, 640, 360);
        Device.idle(10);
        assertEquals(View.VISIBLE, defaultImage.getVisibility());
        view.onReceiveFrame(new byte[] {0, 0, 0, 1, 7, 1}, 640, 360);
        view.onReceiveFrame(new byte[] {0, 0, 0, 1, 8, 1}, 640, 360);
        Device.idle(10);
        // Waits up to 5 s for the 7 and 8 to be decoded on another thread.
        for (int i = 0; i < 250 && decoded.size() < 2; i++) {
            Thread.sleep(20);
        }
        view.surfaceDestroyed(holder);
        // Sent after surfaceDestroyed, so it does not add a third entry.
        view.onReceiveFrame(new byte[] {0, 0, 0, 1, 7, 1}, 640, 360);

        // only frames after the surface and after the parameter sets reach the codec
        assertEquals(List.of(7, 8), decoded);
        assertEquals(View.GONE, defaultImage.getVisibility());
        // 640x360 fitted into the 320 pixels wide view
        assertEquals(320, view.getWidth());
        assertEquals(320, surface.getLayoutParams().width);
        // Fitting 640x360 into 320 wide gives a height of 320*360/640 = 180.
        assertEquals(180, surface.getLayoutParams().height);
    }
}
