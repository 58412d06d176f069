/*
 * Runs a GPUImageRenderer on a thread of its own, which owns an EGL14 context and a window surface
 * built on a TextureView's SurfaceTexture. Each public method only queues a Runnable into tasks,
 * and the thread's loop runs them in order, so every EGL and GL call stays on that one thread. The
 * constructor queues the EGL setup ahead of the first draw, so a surface is current before
 * onDrawFrame runs. drawQueued merges repeated draw requests, and release ends the loop once its
 * cleanup task has run.
 */
package com.gensee.beauty;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.util.LinkedList;

/**
 * Drives a GPUImageRenderer on its own thread, with an EGL14 context on a TextureView's
 * SurfaceTexture. Like a GLSurfaceView, it draws once on each new surface or size.
 */
public class TextureViewRender {

    private final GPUImageRenderer mRenderer;
    private final LinkedList<Runnable> tasks = new LinkedList<>();
    /**
     * True from the moment requestRender queues draw until that draw starts; read and written only
     * under the tasks monitor.
     */
    private boolean drawQueued = false;
    /**
     * Written by release's task and read by loop, both on the render thread, so it needs no lock.
     */
    private boolean running = true;

    private EGLDisplay mDisplay;
    private EGLConfig mConfig;
    private EGLContext mContext;
    private EGLSurface mSurface;

    private final Runnable draw = new Runnable() {
	@Override
	public void run() {
	    synchronized (tasks) {
		// Cleared before drawing, so a request that arrives during this draw queues a new one
		// instead of being dropped.
		drawQueued = false;
	    }
	    mRenderer.onDrawFrame(null);
	    EGL14.eglSwapBuffers(mDisplay, mSurface);
	}
    };

    public TextureViewRender(final SurfaceTexture surfaceTexture, final int width, final int height,
	    GPUImageRenderer renderer) {
	mRenderer = renderer;
	// Queued before the thread starts, so EGL setup is the first task and runs before the draw
	// queued just below.
	post(new Runnable() {
	    @Override
	    public void run() {
		mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(mDisplay, version, 0, version, 1);
		int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		// Asks for one config with 8-bit RGBA and ES 2 support and uses the first match.
		EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
		mConfig = configs[0];
		mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT,
			new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
		makeCurrent(surfaceTexture);
		mRenderer.onSurfaceCreated(null, null);
		mRenderer.onSurfaceChanged(null, width, height);
	    }
	});
	requestRender();
	new Thread("TextureViewRender") {
	    @Override
	    public void run() {
		loop();
	    }
	}.start();
    }

    /**
     * Draws one frame; requests that come while one is queued make no second one.
     */
    public void requestRender() {
	synchronized (tasks) {
	    if (drawQueued) {
		return;
	    }
	    drawQueued = true;
	}
	post(draw);
    }

    public void surfaceChange(final int width, final int height) {
	post(new Runnable() {
	    @Override
	    public void run() {
		mRenderer.onSurfaceChanged(null, width, height);
	    }
	});
	requestRender();
    }

    public void updateSurfaceTexture(final SurfaceTexture surfaceTexture, final int width, final int height) {
	post(new Runnable() {
	    @Override
	    public void run() {
		releaseSurface();
		makeCurrent(surfaceTexture);
		mRenderer.onSurfaceChanged(null, width, height);
	    }
	});
	requestRender();
    }

    /**
     * Ends the thread after the tasks already queued, and lets the EGL objects go.
     */
    public void release() {
	post(new Runnable() {
	    @Override
	    public void run() {
		releaseSurface();
		EGL14.eglDestroyContext(mDisplay, mContext);
		EGL14.eglTerminate(mDisplay);
		running = false;
	    }
	});
    }

    private void makeCurrent(SurfaceTexture surfaceTexture) {
	mSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, surfaceTexture,
		new int[] {EGL14.EGL_NONE}, 0);
	EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
    }

    private void releaseSurface() {
	// Unbinds the context before destroying the surface; makeCurrent binds a new surface and the
	// context again.
	EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
	EGL14.eglDestroySurface(mDisplay, mSurface);
    }

    private void post(Runnable task) {
	synchronized (tasks) {
	    tasks.addLast(task);
	    tasks.notifyAll();
	}
    }

    private void loop() {
	while (running) {
	    Runnable task;
	    synchronized (tasks) {
		// Sleeps while nothing is queued; an interrupt ends the thread without running the tasks
		// still waiting.
		while (tasks.isEmpty()) {
		    try {
			tasks.wait();
		    } catch (InterruptedException e) {
			return;
		    }
		}
		task = tasks.removeFirst();
	    }
	    task.run();
	}
    }
}
