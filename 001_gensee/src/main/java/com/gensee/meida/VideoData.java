/*
 * Carries one frame or one command through the encoder and decoder queues: the bytes, their
 * length, the sender id, the size, the flag, and a cmd that tells ViEncoder's run what to do.
 */
package com.gensee.meida;

public class VideoData {
	public static final int CMD_ENCODER_CREATE = 1;
	public static final int CMD_ENCODER_DESTROTY = 2;
	public static final int CMD_ENCODER_ENCODE = 3;

	protected byte[] data;
	protected long userId;
	protected int length;
	protected int cmd;
	protected int width;
	protected int height;
	/**
	 * Frame flag; on the encoder side 3 requests a key frame, and run may rewrite it to 3.
	 */
	protected int flag;

	public VideoData(byte[] data, int width, int height, long userId,
					 int length, int cmd, int flag) {
		this.data = data;
		this.userId = userId;
		this.length = length;
		this.cmd = cmd;
		this.width = width;
		this.height = height;
		this.flag = flag;
	}

	public VideoData(byte[] data, int length, int flag, int cmd) {
		this.data = data;
		this.length = length;
		this.flag = flag;
		this.cmd = cmd;
	}

	/**
	 * Control task with no data; update sets width and height on it afterwards.
	 */
	public VideoData(int cmd) {
		this.cmd = cmd;
	}

	public byte[] getData() {
		return data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return "VideoData [userId=" + userId + ", length=" + length + ", cmd=" + cmd + ", width=" + width
				+ ", height=" + height + ", flag=" + flag + "]";
	}

}
