/*
 * Captures camera frames through an OpenGL ES 2.0 filter chain and sends the processed frames
 * either to a hardware encoder or to the video core. The camera feeds the renderer's surface
 * texture rather than onPreviewFrame. The renderer draws through a GLSurfaceView in
 * render-when-dirty mode or through a TextureViewRender, and it hands frame data to
 * GPUFilterDataRead, whose callback passes it on through addData. Screen and camera orientation
 * set the renderer's rotation and mirroring. Beauty on or off swaps the kept filter group for a
 * plain filter and back.
 */
package com.gensee.view.beauty;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.gensee.beauty.GPUFilterDataRead;
import com.gensee.beauty.GPUImageRenderer;
import com.gensee.beauty.TextureViewRender;
import com.gensee.meida.VideoData;
import com.gensee.utils.GenseeLog;
import com.gensee.view.VideoCapture;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

import java.util.ArrayList;
import java.util.List;

class GSVideoCapture extends VideoCapture implements GPUFilterDataRead.OnPrepareDataSendListener {

    private final static String TAG = "GSVideoCapture";

    private Context mContext;

    private IGSLocalVideoViewImp mLocalVideoViewImp;

    /**
     * Receives frame data from the renderer and calls back onSendData; its send thread is started
     * in toStartPreview and stopped in releaseTextureRender.
     */
    private GPUFilterDataRead mGpuFilterDataRead;

    /**
     * The blur, brightness and saturation group is kept here so switchBeauty can restore it after
     * the plain filter was used.
     */
    private GPUImageFilter mFilter;
    private List<GPUImageFilter> filters;			// 美颜滤镜列表

    private GPUImageRenderer.ScaleType mScaleType = GPUImageRenderer.ScaleType.CENTER_CROP;
    private GPUImageRenderer mRenderer;
    /**
     * Stays null for the GL child, and until the first texture arrives for the texture child.
     */
    private TextureViewRender mTextureViewRender;

    public GSVideoCapture(Context context, IGSLocalVideoViewImp mLocalVideoViewImp) {
	this.mContext = context;
	this.mLocalVideoViewImp = mLocalVideoViewImp;
	// The check runs before any GL object is built, so an unsupported device fails at
	// construction.
	if (!supportsOpenGLES2(context)) {
	    throw new IllegalStateException("OpenGL ES 2.0 is not supported on this phone.");
	}

	// The reader and the filter list must exist before init(), which wires the reader into the
	// renderer and fills the list.
	mGpuFilterDataRead = new GPUFilterDataRead();
	mGpuFilterDataRead.setOnPrepareDataSendListener(this);

	filters = new ArrayList<>();

	init();
    }

    public void releaseGlViewRender() {
	if (mLocalVideoViewImp instanceof GSGlSurfaceView) {
	    ((GSGlSurfaceView) mLocalVideoViewImp).queueEvent(new Runnable() {
		@Override
		public void run() {
		    mRenderer.destroy();
		    ((GSGlSurfaceView) mLocalVideoViewImp).requestRender();
		}
	    });
	}
    }

    private void init() {

	// Filters run in list order: bilateral blur, then brightness, then saturation.
	filters.add(new GPUImageBilateralBlurFilter());
	filters.add(new GPUImageBrightnessFilter());
	filters.add(new GPUImageSaturationFilter());

	// 采用组合的美颜滤镜
	mFilter = new GPUImageFilterGroup(filters);
	// 渲染类
	mRenderer = new GPUImageRenderer(mFilter);
	// 美颜数据准备传递类
	mRenderer.setOnDataPrepareListener(mGpuFilterDataRead);
	// 美颜数据回调类
	mRenderer.setOnDataNotifyListener(onDataNotifyListener);
	// Only the GL child gets the renderer here; for the texture child the renderer is handed over
	// in initTextureRender.
	if (mLocalVideoViewImp instanceof GSGlSurfaceView) {
	    setGLSurfaceView((GLSurfaceView) mLocalVideoViewImp);
	}
    }

    public void initTextureRender(SurfaceTexture surfaceTexture, int width, int height) {
	// The first texture creates the render; a later one, such as after the texture was destroyed
	// and recreated, re-points the existing render.
	if (mTextureViewRender == null) {
	    mTextureViewRender = new TextureViewRender(surfaceTexture,
		    width, height, mRenderer);
	} else {
	    mTextureViewRender.updateSurfaceTexture(surfaceTexture, width, height);
	}
    }

    public void changeSizeTextureRender(int width, int height) {
	// Requires initTextureRender to have run, because mTextureViewRender is null until then.
	mTextureViewRender.surfaceChange(width, height);
    }

    public void releaseTextureRender() {
	if (mTextureViewRender != null) {
	    mTextureViewRender.release();
	}
	if (mGpuFilterDataRead != null) {
	    mGpuFilterDataRead.releaseSendThread();
	}
    }

    public void switchBeauty(boolean bOpen) {
	mGpuFilterDataRead.switchBeauty(bOpen);
	if (!bOpen) {
	    // Off installs a new pass-through filter each time; on reinstalls the same group kept in
	    // mFilter.
	    mRenderer.setFilter(new GPUImageFilter());
	} else {
	    mRenderer.setFilter(mFilter);
	}
    }

    private void setGLSurfaceView(GLSurfaceView view) {
	view.setEGLContextClientVersion(2);
	// RGBA 8888 colour with a 16-bit depth buffer and no stencil.
	view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
	view.getHolder().setFormat(PixelFormat.RGBA_8888);
	view.setRenderer(mRenderer);
	// Frames are drawn only when requestRender is called, which onDataNotifyListener and
	// toStartPreview do.
	view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	view.requestRender();
    }

    /**
     * When the renderer signals new data, this schedules a redraw on the current child type: a
     * queued requestRender for the GL view, or the TextureViewRender otherwise.
     */
    private GPUImageRenderer.OnDataNotifyListener onDataNotifyListener = new GPUImageRenderer.OnDataNotifyListener() {
	@Override
	public void onNotifyData() {
	    if (mLocalVideoViewImp != null) {
		if (mLocalVideoViewImp instanceof GSGlSurfaceView) {
		    ((GSGlSurfaceView) mLocalVideoViewImp).queueEvent(new Runnable() {
			@Override
			public void run() {
			    ((GSGlSurfaceView) mLocalVideoViewImp).requestRender();
			}
		    });
		} else {
		    if (mTextureViewRender != null) {
			mTextureViewRender.requestRender();
		    } else {
			GenseeLog.w(TAG, " onNotifyData mTextureViewRender is null");
		    }
		}
	    } else {
		GenseeLog.w(TAG, " onNotifyData view is null");
	    }
	}
    };

    private boolean supportsOpenGLES2(Context context) {
	ActivityManager activityManager =
		(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
	// reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000 is 2.0 and 0x30000
	// (3.0) passes as well.
	if (configurationInfo.reqGlEsVersion >= 0x20000) {
	    return true;
	}
	return false;
    }

    @Override
    public void setOrientation(int orientation) {
	GenseeLog.d(TAG, "setOrientation orientation = " + orientation);
	int old = this.orientation;
	// Any value other than 1, 2, 10, 11 or 12 is ignored and the previous orientation is kept.
	if (orientation != 1
		&& orientation != 2
		&& orientation != 10
		&& orientation != 12
		&& orientation != 11) {
	    return;
	}

	this.orientation = orientation;
	// Rotation is recomputed only when the value changed while a preview is running on an open
	// camera.
	if (old != this.orientation && mPreviewRunning && mCamera != null) {
	    caculateRotate();
	    notifyPreviewSize();
	}
    }

    @Override
    protected void caculateRotate() {
	Context context = captureCallBack.getContext();
	int result = 0;
	if (context instanceof Activity) {
	    result = getCameraOrientation((Activity) context, cameraInfo);
	}else {
	    // Without an Activity there is no display rotation, so orientations 2 and 12 map to 0
	    // degrees and the other accepted values to 90.
	    result = 2 == orientation || 12 == orientation ? 0 : 90;
	}

	boolean bCameraFront = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	boolean flipHorizontal = false;
	boolean flipVertical = false;
	Rotation rotation = Rotation.NORMAL;
	// result is the camera rotation in degrees
	switch (result) {
	    case 0:
		flipHorizontal = bCameraFront;
		break;
	    case 90:
		rotation = Rotation.ROTATION_90;
		flipVertical = bCameraFront;
		break;
	    case 180:
		rotation = Rotation.ROTATION_180;
		flipHorizontal = bCameraFront;
		break;
	    case 270:
		rotation = Rotation.ROTATION_270;
		flipVertical = bCameraFront;
		break;
	}
	mRenderer.setRotationCamera(rotation, flipHorizontal, flipVertical);
	if (mGpuFilterDataRead != null) {
	    mGpuFilterDataRead.setOrientation(orientation);
	}
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // do nothing
    }

    @Override
    protected void toStartPreview(Camera camera, int cameraId) throws Exception {
	// The camera is bound to the renderer's surface texture before the first render request, and
	// only then is the send thread started.
	mRenderer.setUpSurfaceTexture(camera);
	if (mLocalVideoViewImp != null) {
	    if (mLocalVideoViewImp instanceof GSGlSurfaceView) {
		((GSGlSurfaceView) mLocalVideoViewImp).requestRender();
	    } else if (mLocalVideoViewImp instanceof GSTextureView) {
		if (mTextureViewRender != null) {
		    mTextureViewRender.requestRender();
		} else {
		    GenseeLog.w(TAG, " toStartPreview mTextureViewRender is null");
		}
	    }
	}
	if (mGpuFilterDataRead != null) {
	    mGpuFilterDataRead.startSendThread();
	}
    }


    public int getCameraOrientation(Activity activity, final Camera.CameraInfo info) {
	int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	int degrees = 0;
	switch (rotation) {
	    case Surface.ROTATION_0:
		degrees = 0;
		break;
	    case Surface.ROTATION_90:
		degrees = 90;
		break;
	    case Surface.ROTATION_180:
		degrees = 180;
		break;
	    case Surface.ROTATION_270:
		degrees = 270;
		break;
	}

	int result;
	if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	    // For example, a front camera with orientation 270 on a display at rotation 0 gives (270 +
	    // 0) % 360 = 270.
	    result = (info.orientation + degrees) % 360;
	} else {
	    // For example, a back camera with orientation 90 on a display at ROTATION_90 gives (90 -
	    // 90 + 360) % 360 = 0; adding 360 keeps the result non-negative.
	    result = (info.orientation - degrees + 360) % 360;
	}
	return result;
    }

    @Override
    public void onSendData(byte[] yv12, int realWidth, int realHeight) {
	addData(yv12, realWidth, realHeight);
    }

    @Override
    protected void sendValidData(VideoData data) {
	// Width and height are taken from each frame, so the parameters follow whatever size the
	// reader produced.
	videoParam.fmt = 16;
	videoParam.width = data.getWidth();
	videoParam.height = data.getHeight();
	if (isHardEncoded) {
	    if (mVideoHardEncoded != null) {
		mVideoHardEncoded.encodeFrame(data.getData(), data.getWidth(), data
			.getHeight(), data.getData().length, 0);
	    }
	} else {
	    if (iVideoCoreInterface != null) {
		iVideoCoreInterface.sendVideoData(data.getData(), videoParam);
	    }
	}
    }

    protected boolean releaseCamera() {
	if(mRenderer!= null){
	    // Pending renderer work is cleared before the base class releases the camera.
	    mRenderer.clearRunOnDraw();
	}
	return super.releaseCamera();
    }

}
