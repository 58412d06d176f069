/*
 * Hardware-decodes H.264 (video/avc) frames from several senders on one background thread. Callers
 * push frames through the public decode, which queues them in datas and wakes run. run takes them
 * one at a time and hands each to a per-sender Decoder kept in decoderMap, and each Decoder owns
 * its own MediaCodec. A decoded picture is either rendered straight to surface or, when surface is
 * null, copied into a byte array and passed to mGLVideoView. The thread starts in the constructor;
 * release stops it, and run then frees every codec.
 */
package com.gensee.meida;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.gensee.utils.GenseeLog;
import com.gensee.view.IVideoIndication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Google硬解码
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ViDecoder extends Thread {

	private static final String TYPE = "video/avc";
	/**
	 * Microseconds to wait for a free decoder input buffer, that is 12 ms.
	 */
	private static final int TIMEOUT_USEC = 12000;

	private AtomicBoolean isRunning = new AtomicBoolean(false);
	private Surface surface;
	/**
	 * Frames waiting for the decode thread; the list is also the monitor for every wait and wakeup
	 * between callers and run.
	 */
	private ArrayList<VideoData> datas = new ArrayList<VideoData>();

	private IVideoIndication mGLVideoView;

	/**
	 * One Decoder per sender id; it is read and written only on the decode thread inside run, so
	 * it needs no lock.
	 */
	private Map<Long, Decoder> decoderMap = new HashMap<Long, Decoder>();

	public static final int AVC_HEADER_FLAG1 = 0x7;
	public static final int AVC_HEADER_FLAG2 = 0x8;

	public static final int I_FRAME = 0x5;
	public static final int P_FRAME = 0x1;

    private int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

	/**
	 * Size of the last queued frame across all senders; a frame of any other size flushes the
	 * queue.
	 */
	private int nWidth;
	private int nHeight;

	/**
	 * The thread runs from construction on, so frames can be queued as soon as the object exists.
	 */
	public ViDecoder() {
		super("ViDecoder");

		// From here on colorFormat is 0, so neither YUV420 branch in the copy-out code matches and
		// output is copied as one block.
		colorFormat = 0;
		isRunning.set(true);
		start();

	}

	/**
	 * surface is given to each codec when that codec is created, and it is read again for every
	 * output buffer to choose between rendering and copying.
	 */
	public void setSurface(Surface surface) {
		this.surface = surface;
	}

	/**
	 * 非自绘方式
	 *
	 * @param listener
	 */
	public void setGLVideoView(IVideoIndication listener) {
		this.mGLVideoView = listener;
	}

	/**
	 * 解码
	 * 
	 * @param userId
	 * @param data
	 * @param width
	 * @param height
	 * @param flag
	 */
	public void decode(long userId, byte[] data, int width, int height, int flag) {
		// Frames that arrive after release are dropped. data must be non-null, because its length
		// is used as the payload length.
		if (isRunning.get()) {
			synchronized (datas) {
				// A size change drops every queued frame for all senders, so no old-size frame is
				// decoded; if a 640x480 frame is queued and a 1280x720 frame arrives, only the new
				// frame remains.
				if (width != nWidth || height != nHeight) {
					nWidth = width;
					nHeight = height;
					datas.clear();
				}
				datas.add(new VideoData(data, width, height, userId, data.length,
						0, flag));
				datas.notifyAll();
			}
		}
	}

	/**
	 * Stops the loop and clears pending frames; notifyAll wakes a waiting run so it can exit and
	 * release the codecs on its own thread.
	 */
	public void release() {
		isRunning.set(false);
		synchronized (datas) {
			datas.clear();
			datas.notifyAll();
		}
	}

	@Override
	public void run() {
		VideoData vData;
		while (isRunning.get()) {
			vData = null;
			synchronized (datas) {

				int size = datas.size();

				// More than two pending frames means decoding is falling behind the input; this is
				// only logged and nothing is dropped.
				if (size > 2) {
					GenseeLog.d("ViDecoder datassize = " + size);
				}

				if (datas.size() > 0) {
					vData = datas.remove(0);
					datas.notifyAll();
				} else if (isRunning.get()) {
					try {
						datas.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}

			// Decoding runs outside the lock, so callers can keep queueing in the meantime.
			if (vData != null) {
				decode(vData);
			}

		}

		// Run-down after the loop: each per-sender codec is stopped and freed on the thread that
		// used it.
		Set<Map.Entry<Long, Decoder>> entries = decoderMap.entrySet();
		Decoder d;
		for (Map.Entry<Long, Decoder> entry : entries) {
			d = entry.getValue();
			if (d != null) {
				d.release();
			}
		}
		decoderMap.clear();

		try {
			close2();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the frame's sender, creating a Decoder on first use, so each sender keeps its own
	 * codec state.
	 */
	private int decode(VideoData vData) {

		Decoder decoder = decoderMap.get(vData.userId);
		if (decoder == null) {
			decoder = new Decoder();
			decoderMap.put(vData.userId, decoder);
		}

		return decoder.decode(vData);
	}

	private class Decoder {

		private MediaCodec decoder;
		private int mWidth;
		private int mHeight;
		/**
		 * True from the moment a codec is created until it sees a frame of type AVC_HEADER_FLAG1
		 * or AVC_HEADER_FLAG2; frames before that are dropped.
		 */
		private boolean bNeedAvc = false;

		private static final String TAG = "Decoder";

		/**
		 * Creates, configures and starts a codec for the given size, bound to surface when one is
		 * set. On failure it frees any half-made codec and returns null, and this.decoder stays
		 * null, so the next frame tries again.
		 */
		public MediaCodec createDecoder(int width, int height,
				final Surface surface, int nFormat) {
			MediaCodec decoder = null;

			try {
				decoder = MediaCodec.createDecoderByType(TYPE);
				MediaFormat mediaFormat = MediaFormat.createVideoFormat(TYPE,
						width, height);
				decoder.configure(mediaFormat, surface, null, 0);
				decoder.start();

				this.decoder = decoder;
				mWidth = width;
				mHeight = height;
			} catch (Exception e) {
				if (decoder != null) {
					decoder.release();
					decoder = null;
				}
				e.printStackTrace();
			}
			return decoder;
		}

		public int decode(VideoData vData) {
			if (decoder == null) {
				// 初始化解码器
				createDecoder(vData.width, vData.height, surface, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
				bNeedAvc = true;
			} else {
				// When this sender's size changes, the codec is replaced, and the new codec has to
				// wait for a header frame again.
				if (mWidth != vData.width || mHeight != vData.height) {
					release();
					createDecoder(vData.width, vData.height, surface, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
					bNeedAvc = true;
				}
			}

			if (bNeedAvc) {
				// The low five bits of byte 4 are the H.264 NAL unit type when the frame starts
				// with a four-byte start code, so data needs at least five bytes.
				int frameType = vData.data[4] & 0x1f;
				GenseeLog.d("GSAutoDecodeView onReceiveFrame bNeedAvc frameType = "
                        + frameType + " length = " + vData.data.length + " vData= " + vData.toString());
				if (frameType == AVC_HEADER_FLAG1
						|| frameType == AVC_HEADER_FLAG2) {
					bNeedAvc = false;
				} else {
					return 0;
				}
			}

			// A codec error is logged and gives 0; the frame is lost but the codec is kept.
			int nRet = 0;
			try {
				nRet = decode(vData.data, 0, vData.length, vData.flag);

			} catch (Exception e) {
				GenseeLog
						.w("decode fatal e.message = " + e.getMessage());
				e.printStackTrace();
			}
			return nRet;
		}

		/**
		 * Feeds one frame in and drains whatever output is ready; every path returns 0.
		 */
		public int decode(byte[] buf, int offset, int length, int flag)
				throws IllegalStateException {
			if (decoder == null)
				return 0;

			MediaCodec decoder = this.decoder;
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();
			// Waits up to TIMEOUT_USEC for a free input buffer. Without one the frame is dropped and
			// the output below is still drained, which frees input buffers for later frames.
			int inputBufferIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				inputBuffer.put(buf, offset, length);

				// The whole frame is queued as one input with timestamp 0 and no flags.
				decoder.queueInputBuffer(inputBufferIndex, 0, length, 0, 0);
			}

			ByteBuffer[] outBuffers = decoder.getOutputBuffers();

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// Timeout 0 takes only output that is already available; any negative index, including
			// a format or buffer-change notice, ends the loop.
			int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);

			while (outputBufferIndex >= 0) {

				boolean bAutoDraw = surface != null;

				// No surface: the picture is copied out for mGLVideoView instead of being
				// rendered.
				if (!bAutoDraw) {
					decoder.getOutputFormat();

					ByteBuffer outputBuffer = outBuffers[outputBufferIndex];

					int size;
					// A 4:2:0 picture size; for 640x480 that is 307200 luma bytes plus 153600
					// chroma bytes, 460800 in all.
					size = mWidth * mHeight * 3 / 2;

					byte[] buff;

					GenseeLog.d("decode bufferSize = " + bufferInfo.size
							+ " needsize = " + (mWidth * mHeight * 3 / 2)
							+ " outputBufferIndex = " + outputBufferIndex);

					try {
						buff = new byte[size];
						if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
							outputBuffer.get(buff, 0, mWidth * mHeight);

							for (int i = 0; i < mWidth * mHeight / 4; i++) {

								outputBuffer.get(buff, mWidth * mHeight + i, 1);
								outputBuffer.get(
										buff,
										mWidth * mHeight * 5 / 4 + i,
										1);
							}

						} else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
							outputBuffer.get(buff, 0, mWidth * mHeight);
							outputBuffer.get(buff, mWidth * mHeight * 5 / 4,
									mWidth * mHeight / 4);
							outputBuffer.get(buff, mWidth * mHeight,
									mWidth * mHeight / 4);
						} else {
							outputBuffer.get(buff, 0, size);

							try {
								if (streamYuv2 != null) {
									streamYuv2.write(buff);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (null != mGLVideoView) {
							mGLVideoView.onReceiveFrame(buff, mWidth, mHeight);
						}
					} catch (Exception e) {

						// A failed copy, for example when the output holds fewer bytes than size,
						// skips only this picture; the buffer is still released below.
						GenseeLog.d(TAG, "decode  size = " + size
								+ " bufferInfo = " + bufferInfo.flags
								+ " pos = " + outputBuffer.position());

					}
				}

				// Hands the buffer back to the codec; true renders it to the surface first.
				decoder.releaseOutputBuffer(outputBufferIndex, bAutoDraw);
				outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
			}

			return 0;
		}

		/**
		 * A second call does nothing, because decoder is set to null.
		 */
		public void release() {
			if (decoder != null) {
				decoder.stop();
				decoder.release();
				decoder = null;
			}
		}
	}

	private FileOutputStream streamYuv2 = null;

	private void initFile2() throws IOException {
		File f = new File("/sdcard/android-decode-yuv.yuv");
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
