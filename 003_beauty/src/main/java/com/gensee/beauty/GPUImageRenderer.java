package com.gensee.beauty;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.gensee.utils.GenseeLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Draws the camera's YV12 preview frames through a filter. GL work runs on the thread that calls
 * the Renderer methods; tasks from other threads wait in runOnDraw for the next draw.
 */
public class GPUImageRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {

    private static final String TAG = "GPUImageRenderer";

    private static final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    public enum ScaleType {
	CENTER_CROP
    }

    /**
     * Told when a camera frame is ready, so that the view asks for a draw.
     */
    public interface OnDataNotifyListener {
	void onNotifyData();
    }

    /**
     * Called on the GL thread after each frame is drawn, while the drawing is still current.
     */
    public interface OnDataPrepareListener {
	void onDataPrepare(int width, int height);
    }

    private GPUImageFilter mFilter;
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    private final FloatBuffer mCubeBuffer;
    private final FloatBuffer mTextureBuffer;
    private int mTextureId = OpenGlUtils.NO_TEXTURE;
    private SurfaceTexture mSurfaceTexture;
    /**
     * The camera's preview size, read once when its preview is set up, not on every frame.
     */
    private volatile Camera.Size mPreviewSize;
    /**
     * The newest camera frame not yet drawn; a newer one replaces it.
     */
    private IntBuffer mPendingRgba;
    private int mPendingWidth;
    private int mPendingHeight;
    private int mOutputWidth;
    private int mOutputHeight;
    private int mImageWidth;
    private int mImageHeight;
    private Rotation mRotation = Rotation.NORMAL;
    private boolean mFlipHorizontal;
    private boolean mFlipVertical;
    private OnDataNotifyListener onDataNotifyListener;
    private OnDataPrepareListener onDataPrepareListener;

    public GPUImageRenderer(GPUImageFilter filter) {
	mFilter = filter;
	mCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	mCubeBuffer.put(CUBE).position(0);
	mTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
		.order(ByteOrder.nativeOrder()).asFloatBuffer();
	mTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
    }

    public void setOnDataNotifyListener(OnDataNotifyListener listener) {
	onDataNotifyListener = listener;
    }

    public void setOnDataPrepareListener(OnDataPrepareListener listener) {
	onDataPrepareListener = listener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	GLES20.glClearColor(0, 0, 0, 1);
	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	mFilter.ifNeedInit();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
	mOutputWidth = width;
	mOutputHeight = height;
	GLES20.glViewport(0, 0, width, height);
	GLES20.glUseProgram(mFilter.getProgram());
	mFilter.onOutputSizeChanged(width, height);
	adjustImageScaling();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	runAll();
	IntBuffer rgba;
	int width;
	int height;
	synchronized (this) {
	    rgba = mPendingRgba;
	    width = mPendingWidth;
	    height = mPendingHeight;
	    mPendingRgba = null;
	}
	if (rgba != null) {
	    mTextureId = OpenGlUtils.loadTexture(rgba, width, height, mTextureId);
	    if (mImageWidth != width || mImageHeight != height) {
		mImageWidth = width;
		mImageHeight = height;
		adjustImageScaling();
	    }
	}
	if (mTextureId != OpenGlUtils.NO_TEXTURE) {
	    mFilter.onDraw(mTextureId, mCubeBuffer, mTextureBuffer);
	    if (onDataPrepareListener != null) {
		onDataPrepareListener.onDataPrepare(mOutputWidth, mOutputHeight);
	    }
	}
	// Takes the camera's frame off its preview texture, so the camera keeps delivering frames.
	if (mSurfaceTexture != null) {
	    mSurfaceTexture.updateTexImage();
	}
    }

    /**
     * On the next draw: a SurfaceTexture for the camera's preview, this renderer as the preview
     * callback, and the preview started.
     */
    public void setUpSurfaceTexture(final Camera camera) {
	mPreviewSize = camera.getParameters().getPreviewSize();
	runOnDraw(new Runnable() {
	    @Override
	    public void run() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		mSurfaceTexture = new SurfaceTexture(textures[0]);
		try {
		    camera.setPreviewTexture(mSurfaceTexture);
		    camera.setPreviewCallback(GPUImageRenderer.this);
		    camera.startPreview();
		} catch (Exception e) {
		    GenseeLog.e(TAG, e);
		}
	    }
	});
    }

    /**
     * A YV12 preview frame becomes the input texture at the next draw.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
	Camera.Size size = mPreviewSize;
	IntBuffer rgba = IntBuffer.allocate(size.width * size.height);
	yv12ToRgba(data, size.width, size.height, rgba.array());
	synchronized (this) {
	    mPendingRgba = rgba;
	    mPendingWidth = size.width;
	    mPendingHeight = size.height;
	}
	if (onDataNotifyListener != null) {
	    onDataNotifyListener.onNotifyData();
	}
    }

    /**
     * BT.601 YV12 (Y, then V, then U, each chroma sample for 2x2 pixels) to RGBA pixels, laid out in
     * memory as R, G, B, A.
     */
    static void yv12ToRgba(byte[] yv12, int width, int height, int[] rgba) {
	int frameSize = width * height;
	int vStart = frameSize;
	int uStart = frameSize + frameSize / 4;
	for (int j = 0; j < height; j++) {
	    for (int i = 0; i < width; i++) {
		int y = yv12[j * width + i] & 0xff;
		int c = (j / 2) * (width / 2) + i / 2;
		int v = (yv12[vStart + c] & 0xff) - 128;
		int u = (yv12[uStart + c] & 0xff) - 128;
		int r = clamp(y + (1436 * v >> 10));
		int g = clamp(y - ((352 * u + 731 * v) >> 10));
		int b = clamp(y + (1815 * u >> 10));
		rgba[j * width + i] = 0xff000000 | (b << 16) | (g << 8) | r;
	    }
	}
    }

    private static int clamp(int value) {
	return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    public void setFilter(final GPUImageFilter filter) {
	runOnDraw(new Runnable() {
	    @Override
	    public void run() {
		GPUImageFilter old = mFilter;
		mFilter = filter;
		if (old != null && old != filter) {
		    old.destroy();
		}
		mFilter.ifNeedInit();
		GLES20.glUseProgram(mFilter.getProgram());
		mFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
	    }
	});
    }

    public void setRotationCamera(final Rotation rotation, final boolean flipHorizontal,
	    final boolean flipVertical) {
	runOnDraw(new Runnable() {
	    @Override
	    public void run() {
		mRotation = rotation;
		mFlipHorizontal = flipHorizontal;
		mFlipVertical = flipVertical;
		adjustImageScaling();
	    }
	});
    }

    /**
     * CENTER_CROP: the rotated image fills the output and the texture coordinates cut off what
     * sticks out.
     */
    private void adjustImageScaling() {
	float[] textureCords = TextureRotationUtil.getRotation(mRotation, mFlipHorizontal, mFlipVertical);
	if (mImageWidth != 0 && mImageHeight != 0 && mOutputWidth != 0 && mOutputHeight != 0) {
	    float outputWidth = mOutputWidth;
	    float outputHeight = mOutputHeight;
	    if (mRotation == Rotation.ROTATION_90 || mRotation == Rotation.ROTATION_270) {
		outputWidth = mOutputHeight;
		outputHeight = mOutputWidth;
	    }
	    float ratio = Math.max(outputWidth / mImageWidth, outputHeight / mImageHeight);
	    float distHorizontal = (1 - outputWidth / (mImageWidth * ratio)) / 2;
	    float distVertical = (1 - outputHeight / (mImageHeight * ratio)) / 2;
	    for (int i = 0; i < textureCords.length; i += 2) {
		textureCords[i] = crop(textureCords[i], distHorizontal);
		textureCords[i + 1] = crop(textureCords[i + 1], distVertical);
	    }
	}
	mTextureBuffer.clear();
	mTextureBuffer.put(textureCords).position(0);
    }

    private static float crop(float coordinate, float distance) {
	return coordinate == 0.0f ? distance : 1 - distance;
    }

    /**
     * Frees the filter's GL objects; call on the GL thread.
     */
    public void destroy() {
	mFilter.destroy();
    }

    public void clearRunOnDraw() {
	synchronized (runOnDraw) {
	    runOnDraw.clear();
	}
    }

    private void runOnDraw(Runnable runnable) {
	synchronized (runOnDraw) {
	    runOnDraw.addLast(runnable);
	}
    }

    private void runAll() {
	while (true) {
	    Runnable task;
	    synchronized (runOnDraw) {
		task = runOnDraw.poll();
	    }
	    if (task == null) {
		return;
	    }
	    task.run();
	}
    }
}
