/*
 * A GLSurfaceView that tells a listener when it joins and when it leaves a window.
 */
package com.gensee.view.beauty;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * A GLSurfaceView that tells an OnGlSurfaceViewListener when it is attached and detached.
 */
public class GSGlSurfaceView extends GLSurfaceView implements IGSLocalVideoViewImp {

    public interface OnGlSurfaceViewListener {
	void onGlAttachedToWindow();

	void onGlDetachedFromWindow();
    }

    private OnGlSurfaceViewListener onGlSurfaceViewListener;

    public GSGlSurfaceView(Context context) {
	super(context);
    }

    public void setOnGlSurfaceViewListener(OnGlSurfaceViewListener listener) {
	onGlSurfaceViewListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
	super.onAttachedToWindow();
	if (onGlSurfaceViewListener != null) {
	    onGlSurfaceViewListener.onGlAttachedToWindow();
	}
    }

    @Override
    protected void onDetachedFromWindow() {
	// The listener hears of detaching before GLSurfaceView's own teardown in super runs, and of
	// attaching only after super has run, so the GL side is live for both calls.
	if (onGlSurfaceViewListener != null) {
	    onGlSurfaceViewListener.onGlDetachedFromWindow();
	}
	super.onDetachedFromWindow();
    }
}
