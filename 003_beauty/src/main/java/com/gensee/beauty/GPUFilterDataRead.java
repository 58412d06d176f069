package com.gensee.beauty;

import android.content.res.Configuration;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Reads each drawn frame back from the GPU and hands it on, as an upright YV12 frame, from its own
 * send thread.
 */
public class GPUFilterDataRead implements GPUImageRenderer.OnDataPrepareListener {

    public interface OnPrepareDataSendListener {
	void onSendData(byte[] yv12, int width, int height);
    }

    private OnPrepareDataSendListener onPrepareDataSendListener;

    private final Object lock = new Object();
    private volatile Thread sendThread;
    /**
     * The newest frame read back and not yet sent, RGBA with GL's bottom row first.
     */
    private byte[] rgba;
    private int width;
    private int height;

    private int orientation = Configuration.ORIENTATION_LANDSCAPE;

    public void setOnPrepareDataSendListener(OnPrepareDataSendListener listener) {
	onPrepareDataSendListener = listener;
    }

    /**
     * 1, 10 and 11 are portrait, 2 and 12 landscape.
     */
    public void setOrientation(int orientation) {
	this.orientation = orientation;
    }

    /**
     * The frame that waits was drawn with the look being switched away from: it is not sent.
     */
    public void switchBeauty(boolean bOpen) {
	synchronized (lock) {
	    rgba = null;
	}
    }

    /**
     * On the GL thread, after a draw. Only while the send thread runs, and only a frame whose shape
     * fits the orientation: one drawn before the surface followed a turn would go out sideways.
     */
    @Override
    public void onDataPrepare(int width, int height) {
	boolean landscape = orientation == 2 || orientation == 12;
	if (sendThread == null || (landscape ? width < height : height < width)) {
	    return;
	}
	byte[] frame = new byte[width * height * 4];
	GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(frame));
	synchronized (lock) {
	    rgba = frame;
	    this.width = width;
	    this.height = height;
	    lock.notifyAll();
	}
    }

    public void startSendThread() {
	synchronized (lock) {
	    if (sendThread != null) {
		return;
	    }
	    sendThread = new Thread("GPUFilterDataRead") {
		@Override
		public void run() {
		    while (true) {
			byte[] frame;
			int w;
			int h;
			synchronized (lock) {
			    while (sendThread == this && rgba == null) {
				try {
				    lock.wait();
				} catch (InterruptedException e) {
				    return;
				}
			    }
			    if (sendThread != this) {
				return;
			    }
			    frame = rgba;
			    w = width;
			    h = height;
			    rgba = null;
			}
			OnPrepareDataSendListener listener = onPrepareDataSendListener;
			if (listener != null) {
			    listener.onSendData(rgbaToYv12(frame, w, h), w, h);
			}
		    }
		}
	    };
	    sendThread.start();
	}
    }

    public void releaseSendThread() {
	synchronized (lock) {
	    sendThread = null;
	    rgba = null;
	    lock.notifyAll();
	}
    }

    /**
     * BT.601 RGBA to YV12 (Y, then V, then U). GL's rows run bottom up, so row j comes from row
     * height - 1 - j and the frame stands upright.
     */
    static byte[] rgbaToYv12(byte[] rgba, int width, int height) {
	int frameSize = width * height;
	byte[] yv12 = new byte[frameSize * 3 / 2];
	for (int j = 0; j < height; j++) {
	    int row = (height - 1 - j) * width;
	    for (int i = 0; i < width; i++) {
		int p = (row + i) * 4;
		int r = rgba[p] & 0xff;
		int g = rgba[p + 1] & 0xff;
		int b = rgba[p + 2] & 0xff;
		yv12[j * width + i] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
		if (j % 2 == 0 && i % 2 == 0) {
		    int c = (j / 2) * (width / 2) + i / 2;
		    yv12[frameSize + c] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
		    yv12[frameSize + frameSize / 4 + c] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
		}
	    }
	}
	return yv12;
    }
}
