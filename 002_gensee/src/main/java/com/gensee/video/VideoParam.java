package com.gensee.video;

/**
 * What a captured frame is: size, frame rate, camera, rotation, bits per pixel and format.
 */
public class VideoParam {

	public int width;
	public int height;
	public int fps;
	public int cameraIndex;
	public int rotate;
	public int bitCount;
	public int fmt;

	public VideoParam(int width, int height, int fps, int cameraIndex) {
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.cameraIndex = cameraIndex;
	}
}
