/*
 * Tests ViDecoder against a Robolectric video/avc decoder. That decoder records the NAL type byte
 * of each input and fills its whole output with that byte. Each test feeds NAL units through
 * decode, polls lists that are filled from other threads, and then releases and joins the decoder.
 * The tests check three things: each user's frames are dropped until that user's parameter sets
 * arrive, output goes to the GL view callback as YUV unless a Surface is set, and a codec whose
 * configure fails for a new size is made again for the next frame.
 */
package com.gensee.meida;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class ViDecoderTest {

    /**
     * A 16x8 YUV420 frame is 16*8*3/2 = 192 bytes, the length each frame handed on is expected to
     * have.
     */
    static final int W = 16, H = 8;

    /** NAL units the codec took, by type; its output is a whole frame filled with that type. */
    final List<Integer> decoded = new CopyOnWriteArrayList<>();

    /**
     * A 4-byte start code, then the type at index 4, then two payload bytes. In H.264, types 7 and
     * 8 are SPS and PPS, 5 is an IDR slice and 1 a non-IDR slice.
     */
    static byte[] nal(int type) {
        return new byte[] {0, 0, 0, 1, (byte) type, 9, 9};
    }

    void registerDecoder() {
        // The input buffer holds 64 bytes and the output buffer 192. Because every output byte is
        // the NAL type, data[0] of a handed-on frame names the NAL that produced it.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, W * H * 3 / 2, (in, out) -> {
            byte type = in.get(4);
            decoded.add((int) type);
            while (out.hasRemaining()) {
                out.put(type);
            }
        }));
    }

    /**
     * Polls for up to 5 s and returns quietly on timeout, so the next assertion is the one that
     * reports the mismatch.
     */
    static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 250 && list.size() < size; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void framesPerUserAreDroppedUntilParameterSetsThenHandedOnAsYuv() throws Exception {
        registerDecoder();
        List<String> frames = new CopyOnWriteArrayList<>();
        ViDecoder decoder = new ViDecoder();
        decoder.setGLVideoView((data, width, height) -> frames.add(data[0] + ":" + data.length + ":" + width + "x" + height));
        // Trace: user 1's type 5 comes before its parameter sets and is dropped, and so is user
        // 2's type 1. User 1's 7 passes, then each user's 8, then user 1's 1 and user 2's 5, which
        // gives 7, 8, 8, 1, 5.
        decoder.decode(1, nal(5), W, H, 0);
        decoder.decode(1, nal(7), W, H, 0);
        decoder.decode(2, nal(1), W, H, 0);
        decoder.decode(1, nal(8), W, H, 0);
        decoder.decode(2, nal(8), W, H, 0);
        decoder.decode(1, nal(1), W, H, 0);
        decoder.decode(2, nal(5), W, H, 0);
        waitFor(decoded, 5);
        waitFor(frames, 5);
        decoder.release();
        decoder.join(5000);

        assertEquals(List.of(7, 8, 8, 1, 5), decoded);
        // Sorted because the frames are "type:length:WxH" strings whose arrival order across users
        // is not fixed.
        assertEquals(List.of("1:192:16x8", "5:192:16x8", "7:192:16x8", "8:192:16x8", "8:192:16x8"),
                frames.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void withASurfaceFramesAreRenderedThereNotHandedOn() throws Exception {
        registerDecoder();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        ViDecoder decoder = new ViDecoder();
        decoder.setGLVideoView((data, width, height) -> frames.add(data));
        // With a Surface set, all four NAL units are still decoded but the callback never fires.
        decoder.setSurface(new Surface(new SurfaceTexture(0)));
        for (int type : new int[] {7, 8, 5, 1}) {
            decoder.decode(1, nal(type), W, H, 0);
        }
        waitFor(decoded, 4);
        decoder.release();
        decoder.join(5000);

        assertEquals(List.of(7, 8, 5, 1), decoded);
        assertEquals(0, frames.size());
    }

    @Test
    public void aCodecThatFailsToConfigureForANewSizeIsMadeAgainForTheNextFrame() throws Exception {
        List<Integer> configured = new CopyOnWriteArrayList<>();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                decoded.add((int) in.get(4));
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configured.add(format.getInteger(MediaFormat.KEY_WIDTH));
                // Any width other than W makes configure throw, so the 32-wide frame fails.
                if (format.getInteger(MediaFormat.KEY_WIDTH) != W) {
                    throw new IllegalArgumentException("unsupported size");
                }
            }
        }));
        ViDecoder decoder = new ViDecoder();
        // Trace: 16 wide configures and decodes, 32 wide fails to configure and is not decoded,
        // and 16 again configures a new codec. That gives widths [16, 32, 16] and decoded [7, 7].
        decoder.decode(1, nal(7), W, H, 0);
        waitFor(decoded, 1);
        decoder.decode(1, nal(7), 2 * W, H, 0);
        waitFor(configured, 2);
        decoder.decode(1, nal(7), W, H, 0);
        waitFor(decoded, 2);
        decoder.release();
        decoder.join(5000);

        assertEquals(List.of(W, 2 * W, W), configured);
        assertEquals(List.of(7, 7), decoded);
    }
}
