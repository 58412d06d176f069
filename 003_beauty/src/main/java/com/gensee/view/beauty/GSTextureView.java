/*
 * A TextureView that acts as its own SurfaceTextureListener and passes availability, size changes
 * and destruction on to an OnTextureViewListener, while frame updates are ignored. With no
 * listener set, each callback does nothing.
 */
package com.gensee.view.beauty;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * A TextureView that passes its texture's life to an OnTextureViewListener.
 */
public class GSTextureView extends TextureView implements IGSLocalVideoViewImp,
	TextureView.SurfaceTextureListener {

    public interface OnTextureViewListener {
	void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);

	void onSurfaceTextureSizeChanged(int width, int height);

	void onSurfaceTextureDestroyed(SurfaceTexture surface);
    }

    private OnTextureViewListener onTextureViewListener;

    public GSTextureView(Context context) {
	super(context);
	// Registered in the constructor, so the callbacks reach this view from creation on.
	setSurfaceTextureListener(this);
    }

    public void setOnTextureViewListener(OnTextureViewListener listener) {
	onTextureViewListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
	if (onTextureViewListener != null) {
	    onTextureViewListener.onSurfaceTextureAvailable(surface, width, height);
	}
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	if (onTextureViewListener != null) {
	    // The SurfaceTexture argument is dropped; the listener gets only the new size.
	    onTextureViewListener.onSurfaceTextureSizeChanged(width, height);
	}
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
	if (onTextureViewListener != null) {
	    onTextureViewListener.onSurfaceTextureDestroyed(surface);
	}
	// Returning true lets the TextureView release the SurfaceTexture itself once this call
	// returns.
	return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
