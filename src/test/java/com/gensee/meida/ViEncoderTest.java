/*
 * Tests ViEncoder on a Robolectric video/avc encoder whose process step copies input straight to
 * output. Because of that copy, the bytes reaching onEncode are exactly what ViEncoder fed the
 * codec. One test checks the YV12-to-semi-planar conversion and another checks forceKeyFrame
 * through a MediaCodec shadow that records setParameters keys. Tests that push frames start the
 * encoder, resend frames until output appears, then release and join it. A last test checks the
 * bit rate getBitRate picks for several sizes.
 */
package com.gensee.meida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class ViEncoderTest {

    /** A started encoder on a codec that copies its input; what it encodes goes to the queue. */
    static ViEncoder startEncoder(int size, BlockingQueue<byte[]> encoded) {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
        ViEncoder encoder = new ViEncoder() {
            @Override
            public void onEncode(byte[] buf, int offset, int length, int flags, int width, int height) {
                encoded.add(buf);
            }
        };
        encoder.start();
        return encoder;
    }

    @Test
    public void yv12FramesGoThroughTheCodecToOnEncode() throws Exception {
        // For 16x8, Y takes bytes 0..127, V takes 128..159 and U takes 160..191, 192 bytes in all.
        int w = 16, h = 8, size = w * h * 3 / 2;
        BlockingQueue<byte[]> encoded = new LinkedBlockingQueue<>();
        ViEncoder encoder = startEncoder(size, encoded);
        // YV12: the Y plane, then V (2), then U (3)
        byte[] frame = new byte[size];
        Arrays.fill(frame, w * h, w * h * 5 / 4, (byte) 2);
        Arrays.fill(frame, w * h * 5 / 4, size, (byte) 3);
        byte[] out = null;
        // Resends the frame until one output arrives, up to ten tries of 500 ms each.
        for (int i = 0; i < 10 && out == null; i++) {
            encoder.encodeFrame(frame, w, h, size, 0);
            out = encoded.poll(500, TimeUnit.MILLISECONDS);
        }
        encoder.release();
        encoder.join(5000);

        assertNotNull(out);
        assertEquals(size, out.length);
        // the codec takes semi-planar input: U,V pairs after Y
        assertEquals(0, out[w * h - 1]);
        assertEquals(3, out[w * h]);
        assertEquals(2, out[w * h + 1]);
        assertEquals(2, out[size - 1]);
        assertTrue(ViEncoder.isEnable(w, h));
    }

    /** The codec's side of setParameters: it records the keys it is asked to apply. */
    @Implements(MediaCodec.class)
    public static class ShadowParameterCodec extends ShadowMediaCodec {
        /**
         * Static because Robolectric creates the shadow instances itself, so the test reads the
         * keys through the class.
         */
        static final List<String> keys = new CopyOnWriteArrayList<>();

        /**
         * Records the keys instead of applying them; values are ignored.
         */
        @Implementation
        protected void setParameters(String[] keys, Object[] values) {
            ShadowParameterCodec.keys.addAll(Arrays.asList(keys));
        }
    }

    @Test
    @Config(shadows = ShadowParameterCodec.class)
    public void aForcedKeyFrameAsksTheCodecForASyncFrame() throws Exception {
        int w = 16, h = 8, size = w * h * 3 / 2;
        BlockingQueue<byte[]> encoded = new LinkedBlockingQueue<>();
        ViEncoder encoder = startEncoder(size, encoded);
        byte[] frame = new byte[size];
        // Stops once any frame has come out, so the encoder is running before the assertion that
        // no key has been requested yet.
        for (int i = 0; i < 10 && encoded.poll(500, TimeUnit.MILLISECONDS) == null; i++) {
            encoder.encodeFrame(frame, w, h, size, 0);
        }
        assertEquals(List.of(), ShadowParameterCodec.keys);
        encoder.forceKeyFrame();
        encoder.encodeFrame(frame, w, h, size, 0);
        // The request comes from the encoder's thread, so this polls for up to 5 s.
        for (int i = 0; i < 250 && ShadowParameterCodec.keys.isEmpty(); i++) {
            Thread.sleep(20);
        }
        encoder.release();
        encoder.join(5000);

        assertEquals(List.of(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME), ShadowParameterCodec.keys);
    }

    @Test
    public void bitRateIsTheNearestPresetOfTheLandscapeSize() {
        // 800x600 gives 400000. The portrait 480x640 is taken as 640x480 and gives 250000. 100x100
        // gets 150000 and 4000x3000 gets 800000, the presets the test expects below and above the
        // listed sizes.
        assertEquals(400000, ViEncoder.getBitRate(800, 600));
        assertEquals(250000, ViEncoder.getBitRate(480, 640));
        assertEquals(150000, ViEncoder.getBitRate(100, 100));
        assertEquals(800000, ViEncoder.getBitRate(4000, 3000));
    }
}
