/*
 * Hosts one full-size render child, either a GSTextureView or a GSGlSurfaceView picked by type,
 * and a GSVideoCapture bound to that child; most public calls are forwarded straight to the
 * capture. The child's surface lifecycle drives the capture. When a texture becomes available or
 * the GL view is attached, the capture gets its render target and is told the surface is ready.
 * When the texture is destroyed or the GL view detaches, the camera is released. Changing the type
 * tears down the capture and child and builds both again, so a capture is always tied to the child
 * it was created with.
 */
package com.gensee.view.beauty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.view.ILocalVideoView;
import com.gensee.view.VideoCapture;

import java.io.IOException;

public class GSLocalVideoView extends RelativeLayout implements IGSLocalVideoView,
	VideoCapture.OnCaptureCallBack,
	GSTextureView.OnTextureViewListener,
	GSGlSurfaceView.OnGlSurfaceViewListener {

    private static final String TAG = "GSLocalVideoView";

    private IGSLocalVideoViewImp mVideoViewImp;

    private GSVideoCapture mVideoCapture;

    /**
     * The field initializer runs before the constructor body, so the child first built by init()
     * is a GSTextureView.
     */
    private IGSLocalVideoViewType type = IGSLocalVideoViewType.TYPE_TEXTUREVIEW;

    public GSLocalVideoView(Context context) {
        this(context, null);
    }

    public GSLocalVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GSLocalVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init() runs here with the default type; setGSLocalVideoViewType builds the child again for
        // another type.
        init();
    }

    /**
     * The capture swaps the renderer between the beauty filter group and a plain filter.
     */
    public void switchBeauty(boolean bOpen) {
	mVideoCapture.switchBeauty(bOpen);
    }

    private void init() {
	setBackgroundColor(Color.BLACK);

	// Registering this view as listener is what routes the child's surface events into the capture
	// below.
	if (type == IGSLocalVideoViewType.TYPE_TEXTUREVIEW) {
	    mVideoViewImp = new GSTextureView(getContext());
	    ((GSTextureView) mVideoViewImp).setOnTextureViewListener(this);
	} else {
	    mVideoViewImp = new GSGlSurfaceView(getContext());
	    ((GSGlSurfaceView) mVideoViewImp).setOnGlSurfaceViewListener(this);
	}

	LayoutParams lp = new LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	lp.addRule(CENTER_IN_PARENT);
	addView((View) mVideoViewImp, lp);

	// The capture is created after the child because it binds to that child; its constructor
	// throws IllegalStateException when the device lacks OpenGL ES 2.0.
	mVideoCapture = new GSVideoCapture(getContext(), mVideoViewImp);
	mVideoCapture.setOnCaptureCallBack(this);
    }

    @Override
    public void setGSLocalVideoViewType(IGSLocalVideoViewType type) {
	// Another type replaces the child view, and the capture bound to it, that init() built.
	if (this.type != type) {
	    this.type = type;
	    // Release runs while the old capture and child still exist, so the texture render and send
	    // thread of the old pair are freed before both are replaced.
	    release();
	    removeView((View) mVideoViewImp);
	    init();
	}
    }

    /**
     * 是否支持切换
     *
     * @return true：支持 或者 false：不支持
     */
    public boolean isCameraSwitchEnable() {
	return mVideoCapture.isCameraSwitchEnable();
    }

    /**
     * 切换摄像头
     */
    public void doCameraSwitch() {
	mVideoCapture.doCameraSwitch();
    }

    /**
     * 获得旋转方向
     */
    public int getOrientation() {
	return mVideoCapture.getOrientation();
    }

    /**
     * 设置方向
     */
    public void setOrientation(int orientation) {
	mVideoCapture.setOrientation(orientation);
    }

    /**
     * surface View是否创建成功
     */
    public boolean isHolderCreated() {
	// Always reports true, whatever the child's surface state.
	return true;
    }

    public boolean close() {
	return mVideoCapture.close();
    }

    @Override
    public boolean open(Object param, IVideoCoreInterface iVideoCoreInterface) {
	// Parameters reach the capture at once, but cameraOpen is posted to run after the current UI
	// message, once the view has been made visible; the method itself always returns false.
	mVideoCapture.open(param, iVideoCoreInterface);
	post(new Runnable() {
	    @Override
	    public void run() {
		if (getVisibility() != View.VISIBLE) {
		    GSLocalVideoView.this.setVisibility(View.VISIBLE);
		}
		mVideoCapture.cameraOpen();
	    }
	});
	return false;
    }

    @Override
    public Camera getCamera() {
	return mVideoCapture.getCamera();
    }

    public void setHardEncode(boolean isHardEncode) {
	mVideoCapture.setHardEncode(isHardEncode);
    }

    public void setVideoSize(int width, int height) {
	mVideoCapture.setVideoSize(getContext(), width, height);
    }

    /**
     * 设置摄像头权限监听
     */
    public void setOnCameraPermissionListener(
	    ILocalVideoView.OnCameraPermissionListener onCameraPermissionListener) {
	mVideoCapture.setOnCameraPermissionListener(onCameraPermissionListener);
    }

    /**
     * 设置摄像头信息监听
     */
    public void setOnCameraInfoListener(
	    ILocalVideoView.OnCameraInfoListener onCameraInfoListener) {
	mVideoCapture.setOnCameraInfoListener(onCameraInfoListener);
    }

    @Override
    public boolean onSetPreviewHolder(Camera camera) throws IOException {
	// Always false; the preview surface comes from the renderer's surface texture in
	// toStartPreview, not from a holder.
	return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
	 // The texture render must exist before surfaceAvailable, since starting the preview asks it
	 // to draw.
	 mVideoCapture.initTextureRender(surface, width, height);
	surfaceAvailable();
    }

    @Override
    public void onSurfaceTextureSizeChanged(int width, int height) {
	mVideoCapture.changeSizeTextureRender(width, height);
    }

    @Override
    public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
	// Only the camera is released; the texture render is kept and later re-pointed by
	// initTextureRender when a new texture arrives.
	releaseCamera();
    }

    @Override
    public void onGlDetachedFromWindow() {
	// The renderer is destroyed on the GL thread first, then the camera is released.
	mVideoCapture.releaseGlViewRender();
	releaseCamera();
    }

    @Override
    public void onGlAttachedToWindow() {
	surfaceAvailable();
    }

    private void releaseCamera() {
	if (mVideoCapture != null) {
	    GenseeLog.d(TAG, "videocapture releaseCamera");
	    mVideoCapture.releaseCamera();
	}
    }

    private void surfaceAvailable() {
	if (mVideoCapture != null) {
	    GenseeLog.d(TAG, "videocapture surfaceAvailable capture.isPreviewing() = " +
		    mVideoCapture.isPreviewing());
	    mVideoCapture.surfaceAvailable();
	}
    }

    @Override
    public void setVisibility(int visibility) {
	// The child's visibility is kept in step, so the VISIBLE set in open() also shows the render
	// surface.
	super.setVisibility(visibility);
	((View) mVideoViewImp).setVisibility(visibility);
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
	// Z-order applies only to the GL child; for the texture child this is a no-op.
	if (mVideoViewImp instanceof GSGlSurfaceView) {
	    ((GSGlSurfaceView) mVideoViewImp).setZOrderMediaOverlay(isMediaOverlay);
	}
    }

    public void setZOrderOnTop(boolean onTop) {
	if (mVideoViewImp instanceof GSGlSurfaceView) {
	    ((GSGlSurfaceView) mVideoViewImp).setZOrderOnTop(onTop);
	}
    }

    public void release() {
	mVideoCapture.release();
	// Only the texture child owns a TextureViewRender and send thread to free here.
	if (mVideoViewImp instanceof GSTextureView && mVideoCapture != null) {
	    mVideoCapture.releaseTextureRender();
	}
    }

    @Override
    public void setVideoCore(IVideoCoreInterface iVideoCoreInterface) {
	mVideoCapture.setVideoCore(iVideoCoreInterface);
    }
}
