package com.gensee.view.beauty;

/**
 * The kind of child view of GSLocalVideoView.
 */
public enum IGSLocalVideoViewType {
    TYPE_TEXTUREVIEW,
    TYPE_GLSURFACEVIEW
}
