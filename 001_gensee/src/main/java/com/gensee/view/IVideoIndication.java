package com.gensee.view;

/**
 * Receives video frames: encoded H.264 for a self-decoding view, or decoded YUV from ViDecoder
 * when it has no surface.
 */
public interface IVideoIndication {

	void onReceiveFrame(byte[] data, int width, int height);
}
