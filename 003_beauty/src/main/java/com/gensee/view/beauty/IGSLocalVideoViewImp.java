package com.gensee.view.beauty;

/**
 * The child view that GSLocalVideoView draws the camera into: a GSTextureView or a GSGlSurfaceView.
 */
public interface IGSLocalVideoViewImp {
}
