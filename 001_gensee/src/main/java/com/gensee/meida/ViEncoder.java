/*
 * Encodes raw frames to H.264 with MediaCodec on its own thread, driven by a small task queue.
 * encodeFrame and update put VideoData tasks into datas under lock, and run takes them in order. A
 * CMD_ENCODER_CREATE task builds the codec through init, and a CMD_ENCODER_ENCODE task converts
 * the frame from YV12 layout to the codec's colour format and pushes it through encode, which
 * hands each encoded buffer to onEncode. The constructor does not start the thread, so start()
 * must be called before any task is handled; release stops the loop, and run then frees the codec.
 */
package com.gensee.meida;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.gensee.utils.GenseeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Google硬编码
 *
 */
@SuppressLint("NewApi")
public class ViEncoder extends Thread {

    private static final String TYPE = "video/avc"; // H.264 Advanced Video
    private static final String TAG = "ViEncoder";
    /**
     * Microseconds to wait for each encoded output buffer, that is 12 ms.
     */
    private static final int TIMEOUT_USEC = 12000;

    private MediaCodec encoder;
    private int width;
    private int height;

    /**
     * Monitor guarding datas; run waits on it and each producer notifies it.
     */
    private Object lock = new Object();
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private List<VideoData> datas = new ArrayList<VideoData>();

    /**
     * Reused conversion buffer; the array returned by either swap method is overwritten by the
     * next conversion.
     */
    private byte[] i420bytes;
    /**
     * Static: the first colour format a codec accepts is shared by every instance, including
     * isEnable probes, and later init calls try only that format.
     */
    private static int colorFmt = 0;
    /**
     * Consumed on the run thread, where it turns the next frame's flag into a key frame request.
     */
    private boolean isForceKeyFrame = false;

    public void forceKeyFrame() {
        isForceKeyFrame = true;
    }

    public ViEncoder() {
        super("ViEncoder");
        isRunning.set(true);
    }

    /**
     * this.width and this.height change only when init runs on the encoder thread, so each
     * new-size frame queues another update until the queued create task is handled.
     */
    public void encodeFrame(byte[] buf, int width, int height, int length, int flag) {
        if (width != this.width || height != this.height) {
            GenseeLog.d("ViEncoder testdata encodeFrame width = " + width + " heigth = " + height + " buflength = " + buf.length);
            update(width, height);
        }
        if (isRunning.get()) {
            // userId is 0 here; length is stored, but run encodes width*height*3/2 bytes instead.
            addTask(new VideoData(buf, width, height, 0, length, VideoData.CMD_ENCODER_ENCODE , flag), false);
        }
    }

    public void update(int width, int height) {
        VideoData data = new VideoData(VideoData.CMD_ENCODER_CREATE);
        data.width = width;
        data.height = height;
        addTask(data, false);
    }

    /**
     * If one close throws, the closes after it are skipped, but the loop is still stopped; the
     * codec is released by run after it exits, not here.
     */
    public void release() {
        try {
            close();
            close1();
            close2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isRunning.set(false);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * With top set, the task goes first with no size limit. Otherwise it is appended only while
     * fewer than three tasks are queued, so with three waiting, a new frame or create task is
     * discarded.
     */
    public void addTask(VideoData data, boolean top) {
        synchronized (lock) {

            int size = datas.size();
            GenseeLog.d(TAG, "addTask size = " + size);
            if (top) {
                datas.add(0, data);
            } else {
                if (size < 3) {
                    datas.add(data);
                }
            }

            lock.notifyAll();
        }
    }

    /**
     * Checks whether a codec can be built for this size without starting the thread; as a side
     * effect it may set the static colorFmt.
     */
    public static boolean isEnable(int width, int height) {
        ViEncoder codec = new ViEncoder();
        boolean b = codec.init(width, height);
        codec.releaseEncoder();
        return b;
    }

    public boolean init(int width, int height) {
        // Same size and a live codec: nothing to do.
        if (width == this.width && height == this.height && encoder != null) {
            return true;
        }
        GenseeLog.d("ViEncoder init width = " + width + " heigth = " + height);
        this.width = width;
        this.height = height;
        MediaCodec encoder = null;
        // A format that has already been chosen is reused, and the old codec is released first.
        if (colorFmt != 0) {
            releaseEncoder();
            encoder = createEncoder(width, height, colorFmt);
            this.encoder = encoder;
        } else {
            // First attempt: try semi-planar, then planar, and record whichever works; if both
            // fail, colorFmt stays 0.
            encoder = createEncoder(width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            if (encoder == null) {
                encoder = createEncoder(width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                if (encoder != null) {
                    colorFmt = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                    this.encoder = encoder;
                }
            } else {
                colorFmt = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                this.encoder = encoder;
            }
        }
        return this.encoder != null;
    }

    /**
     * Target bit rate is twice getBitRate, at 15 fps with a key frame every 5 seconds. Any
     * Throwable, such as an unsupported colour format, frees the half-built codec and gives null.
     */
    private static MediaCodec createEncoder(int width, int height, int colorFmt) {
        MediaCodec encoder = null;
        MediaFormat mFormat;

        try {
            mFormat = MediaFormat.createVideoFormat(TYPE, width, height);
            mFormat.setInteger(MediaFormat.KEY_BIT_RATE, getBitRate(width, height) * 2);
            mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFmt);
            mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

            encoder = MediaCodec.createEncoderByType(TYPE);
            encoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (Throwable e) {
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            e.printStackTrace();
            return null;
        }
        return encoder;
    }

    /**
     * Picks the rate of the nearest preset by squared distance, after turning a portrait size into
     * landscape. For 800x600, 720x576 is 80²+24²=6976 away against 40000 for 640x480, so the
     * result is 400000; 480x640 becomes 640x480 and gives 250000. On a tie the earlier, smaller
     * preset wins, since only a strictly smaller distance replaces it.
     */
    public static int getBitRate(int width, int height) {
        int bitRate = 150;
        int tempwidth = 0;
        if (width < height) {
            tempwidth = width;
            width = height;
            height = tempwidth;
        }

        int distance;
        int minDistance = Integer.MAX_VALUE;
        // 320 * 240 150kb
        distance = distance(width, height, 320, 240);
        if (minDistance > distance) {
            bitRate = 150;
            minDistance = distance;
        }

        // 352 * 288 200kb
        distance = distance(width, height, 352, 288);
        if (minDistance > distance) {
            bitRate = 200;
            minDistance = distance;
        }

        // 640 * 480 250kb
        distance = distance(width, height, 640, 480);
        if (minDistance > distance) {
            bitRate = 250;
            minDistance = distance;
        }

        // 720 * 576 400kb
        distance = distance(width, height, 720, 576);
        if (minDistance > distance) {
            bitRate = 400;
            minDistance = distance;
        }

        // 1280 * 720 500kb
        distance = distance(width, height, 1280, 720);
        if (minDistance > distance) {
            bitRate = 500;
            minDistance = distance;
        }

        // 1920 * 1080 800kb
        distance = distance(width, height, 1920, 1080);
        if (minDistance > distance) {
            bitRate = 800;
            minDistance = distance;
        }

        return bitRate * 1000;
    }

    private static int distance(int src_h, int src_v, int dst_h, int dst_v) {
        return (src_h - dst_h) * (src_h - dst_h) + (src_v - dst_v) * (src_v - dst_v);
    }

    @Override
    public void run() {
        VideoData vData;
        while (isRunning.get()) {
            vData = null;
            synchronized (lock) {
                if (datas.size() > 0) {
                    vData = datas.remove(0);
                } else if (isRunning.get()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }  else {
                    break;
                }
            }
            if (vData != null) {
                switch (vData.cmd) {
                    case VideoData.CMD_ENCODER_CREATE :
                        GenseeLog.d("ViEncoder testdata VideoData.CMD_ENCODER_CREATE:");
                        // If init fails, the loop stops, and run then releases the encoder.
                        isRunning.set(init(vData.width, vData.height));
                        break;
                    case VideoData.CMD_ENCODER_DESTROTY:
                        releaseEncoder();
                        break;
                    case VideoData.CMD_ENCODER_ENCODE:
                        // flag 3 makes encode ask the codec for a sync frame.
                        if (isForceKeyFrame) {
                            isForceKeyFrame = false;
                            vData.flag = 3;//设置关键帧
                        }
                        // A frame queued before a size change is skipped until a codec of its size
                        // exists.
                        if (vData.width == width && vData.height == height) {
                            try {
                                // The payload is taken as a full 4:2:0 picture of width*height*3/2
                                // bytes, whatever length was queued.
                                encode(convertData(vData, colorFmt), 0, width * height * 3 / 2, vData.flag);
                            } catch (Exception e) {
                                GenseeLog.w("ViEncoder encode exception");
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        releaseEncoder();
    }

    private void releaseEncoder() {
        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
        } catch (Exception e) {
            GenseeLog.w("ViEncoder releaseEncoder exception");

            e.printStackTrace();
        }
        encoder = null;
    }

    /**
     * Treats the input as YV12: a Y plane, then two chroma planes of width*height/4 bytes each.
     * Any other format is passed through unchanged.
     */
    private byte[] convertData(VideoData vData, int colorFormat) {
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ?
                swapYV12toI420(vData.data, width, height) :
                colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ?
                        swapYV12toSemiI420(vData.data, width, height) : vData.data;
    }

    private byte[] swapYV12toI420(byte[] yv12bytes, int width, int height) {
        if (i420bytes == null || i420bytes.length != (width * height * 3 / 2)) {
            i420bytes = new byte[width * height * 3 / 2];
        }
        // Y is copied as it is and the two chroma planes swap places; for 640x480, the 76800-byte
        // plane at 307200 moves to 384000, and the one at 384000 moves to 307200.
        System.arraycopy(yv12bytes, 0, i420bytes, 0, width * height);
        System.arraycopy(yv12bytes, width * height + width * height / 4,
                i420bytes, width * height, width * height / 4);
        System.arraycopy(yv12bytes, width * height, i420bytes, width * height + width
                * height / 4, width * height / 4);
        return i420bytes;
    }

    private byte[] swapYV12toSemiI420(byte[] yv12bytes, int width, int height) {
        if (i420bytes == null || i420bytes.length != (width * height * 3 / 2)) {
            i420bytes = new byte[width * height * 3 / 2];
        }
        System.arraycopy(yv12bytes, 0, i420bytes, 0, width * height);
        // Interleaves the chroma: even bytes come from the second plane and odd bytes from the
        // first. For i=0, the byte at w*h+w*h/4 lands at w*h, and the byte at w*h lands at w*h+1.
        for (int i = 0; i < width * height / 4; i++) {
            i420bytes[width * height + 2 * i + 1] = yv12bytes[width * height + i];
            i420bytes[width * height + 2 * i] = yv12bytes[width * height + width * height / 4 + i];
        }
        return i420bytes;
    }

    /**
     * Counts queued input frames for timestamps; it is never reset, so timestamps keep rising
     * across codec rebuilds.
     */
    private long frameIndex = 0;

    private long computePresentationTime(long frameIndex) {
        // Microseconds at 15 fps plus 132: frame 0 gets 132 and frame 15 gets 1000132.
        return 132 + frameIndex * 1000000 / 15;
    }

    public void encode(byte[] buf, int offset, int length, int flag) throws IllegalStateException {
        MediaCodec encoder = this.encoder;
        if (encoder == null) {
            return;
        }

        ByteBuffer[] inputBuffers = encoder.getInputBuffers();
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

        if (flag == 3) {
            // 关键帧: the codec is asked for a sync frame, which it makes from this input on.
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            encoder.setParameters(params);
        }

        // -1 waits with no limit until an input buffer is free.
        int inputBufferIndex = encoder.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(buf, offset, length);
            encoder.queueInputBuffer(inputBufferIndex, 0, length, computePresentationTime(frameIndex), 0);
            frameIndex++;
        }

        ByteBuffer outputBuffer = null;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Each output buffer is awaited up to TIMEOUT_USEC. The first negative index, including a
        // format or buffer-change notice, ends the loop, so some output may come out on a later
        // call.
        int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
        while (outputBufferIndex >= 0) {
            outputBuffer = outputBuffers[outputBufferIndex];
            // Copied into a fresh array because the buffer goes back to the codec right after.
            byte[] tmp = new byte[bufferInfo.size];
            outputBuffer.get(tmp);
            onEncode(tmp, 0, bufferInfo.size, bufferInfo.flags, width, height);

            encoder.releaseOutputBuffer(outputBufferIndex, false);

            outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
        }
    }

    /**
     * Receives each encoded buffer with its MediaCodec flags; the body is empty, so encoded data
     * goes nowhere unless a subclass overrides it.
     */
    public void onEncode(byte[] outputBuffer, int offset, int size, int flags,
                         int width, int height) {

    }

    /*
     * 测试代码，保持数据到本地来验证编码之后的码流
     */

    private FileOutputStream stream = null;

    private void initFile() throws IOException {
        File f = new File("/sdcard/android-h264.h264");
        if (!f.exists()) {
            f.createNewFile();
        }
        stream = new FileOutputStream(f);
    }

    private void close() throws IOException {
        if (stream != null) {
            stream.flush();
            stream.close();
        }
    }

    private FileOutputStream streamYuv1 = null;

    private void initFile1() throws IOException {
        File f = new File("/sdcard/android-yuv1.yuv");
        if (!f.exists()) {
            f.createNewFile();
        }
        streamYuv1 = new FileOutputStream(f);
    }

    private void close1() throws IOException {
        if (streamYuv1 != null) {
            streamYuv1.flush();
            streamYuv1.close();
        }
    }

    private FileOutputStream streamYuv2 = null;

    private void initFile2() throws IOException {
        File f = new File("/sdcard/android-yuv2.yuv");
        if (!f.exists()) {
            f.createNewFile();
        }
        streamYuv2 = new FileOutputStream(f);
    }

    private void close2() throws IOException {
        if (streamYuv2 != null) {
            streamYuv2.flush();
            streamYuv2.close();
        }
    }
}
