/*
 * Shows the local camera preview on a TextureView and forwards each preview frame, with its
 * VideoParam, to the room's video sender. open posts a delayed task that stores the requested size
 * and camera, then calls doCameraOpen, which picks and opens a camera, sets videoParam.rotate and
 * starts the preview on the texture. Texture callbacks keep mHolder current. Losing the texture
 * releases the camera but leaves mPreviewRunning set, so a new texture reopens it; only close
 * clears that flag. cameraLock guards opening and releasing, and listeners report failed opens and
 * each camera opened.
 */
package com.gensee.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.gensee.room.RTRoom;
import com.gensee.utils.GenseeLog;
import com.gensee.video.AbsVideoBase;
import com.gensee.video.VideoParam;

import java.util.List;

public class LocalTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    private static final String TAG = "LocalVideoHolder";

    /**
     * The texture the preview draws into. It is set while the texture is available and null
     * otherwise, and startPreview refuses to run without it.
     */
    private SurfaceTexture mHolder;

    /**
     * Held while opening or releasing, so Camera.open and release never run at the same time on
     * two threads.
     */
    Object cameraLock = new Object();

    private Camera mCamera = null;

    /**
     * Set when a preview starts and cleared only by closeCamera. releaseCamera keeps it, which
     * lets a recreated texture restart the camera.
     */
    private boolean mPreviewRunning = false;
    /**
     * The requested preview size from VideoParam, matched against the supported sizes by
     * getOptimalPreviewSize.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Reused buffer that Camera.getCameraInfo fills for the camera about to open. Its facing
     * decides the rotation.
     */
    private CameraInfo cameraInfo;
    /**
     * -1 until a camera has been chosen, then the index of the current camera, which
     * doCameraSwitch advances.
     */
    private int cameraIndex = -1;
    /**
     * Set by open. It carries the size and camera index, plus the rotate value that caculateRotate
     * writes, and goes out with every frame.
     */
    private VideoParam videoParam;

    /**
     * 2:横屏
     * 1:竖屏
     */
    private int orientation = Configuration.ORIENTATION_LANDSCAPE;

    private OnCameraPermissionListener onCameraPermissionListener;
    private OnCameraInfoListener onCameraInfoListener;

    public LocalTextureVideoView(Context context) {
        this(context, null);
    }

    public LocalTextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalTextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cameraInfo = new CameraInfo();
        // Registers this view for its own texture callbacks, which decide when the camera can
        // attach.
        setSurfaceTextureListener(this);
    }

    /**
     * If a preview was running when the texture was last lost, the camera is reopened and started
     * on the new texture.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mHolder = surface;
        if (mPreviewRunning) {
            doCameraOpen();
        }
        GenseeLog.d(TAG, "onSurfaceTextureAvailable ");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        GenseeLog.d(TAG, "onSurfaceTextureSizeChanged ");
    }

    /**
     * Releases the camera before dropping the texture. Returning true lets the view release the
     * SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        mHolder = null;
        GenseeLog.d(TAG, "onSurfaceTextureDestroyed ");
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        GenseeLog.d(TAG, "onSurfaceTextureUpdated ");
    }

    /**
     * Picks, among sizes whose aspect ratio is within 0.05 of w/h, the one with height closest to
     * h. If none fits the ratio, the closest height wins regardless of ratio. Example: w=640,
     * h=480 (1.333) with 1280x720, 800x600 and 320x240 skips 1280x720 (1.778) and returns 800x600
     * (height off by 120 rather than 240). A null list gives null.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        if (sizes == null) {
            return null;
        }
        final double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) w / h;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Runs for each preview frame. The YV12 bytes set in startPreview go to the room's video
     * sender together with videoParam.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        ((AbsVideoBase) RTRoom.getIns().getVideoEvent()).sendVideoData(data, videoParam);
    }

    /**
     * 根据和摄像头方向计算视频旋转角度
     */
    private void caculateRotate() {
        // Portrait gives 90 for a front camera and 270 otherwise, and landscape gives 0. Needs
        // videoParam already set and cameraInfo filled for the current camera.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing) {
                videoParam.rotate = 90;
            } else {
                videoParam.rotate = 270;
            }
        } else {
            videoParam.rotate = 0;
        }
    }

    /**
     * 是否存在多摄像头，可以切换
     */
    public boolean isCameraSwitchEnable() {
        return Camera.getNumberOfCameras() > 1;
    }

    /**
     * 摄像头切换
     */
    public void doCameraSwitch() {
        int num = Camera.getNumberOfCameras();
        if (num < 2) {
            GenseeLog.w("this divice can't switch camera");
            return;
        }
        releaseCamera();
        // Next camera in a cycle: with 2 cameras, index 0 goes to 1 and 1 goes to 0; starting from
        // -1 gives 0.
        int index = (cameraIndex + 1) % num;
        // cameraInfo must describe the new camera before the rotation is computed and the info
        // listener is told.
        Camera.getCameraInfo(index, cameraInfo);
        caculateRotate();
        mCamera = openCamera(index);
        // A failed open is reported through the permission listener, with no camera left open.
        if (null == mCamera) {
            if (null != onCameraPermissionListener) {
                onCameraPermissionListener.onCameraPermission();
            }
            return;
        }
        if (!startPreview(mWidth, mHeight, mHolder)) {
            return;
        }

        // The index advances only once the preview has started, so after a failed switch the old
        // index is used for the next attempt.
        cameraIndex = index;
    }

    /**
     * 关闭相机
     */
    private boolean doCameraClose() {
        return closeCamera();
    }

    /**
     * 关闭相机
     */
    private boolean closeCamera() {
        // Unlike releaseCamera alone, this clears mPreviewRunning, so later texture callbacks no
        // longer reopen the camera.
        boolean rel = releaseCamera();
        mPreviewRunning = false;
        return rel;
    }

    /**
     * 打开相机
     */
    private boolean doCameraOpen() {
        // initCamera fails with no texture or when no camera opened, and either case is reported
        // as a permission problem.
        if (!initCamera(mHolder)) {
            if (null != onCameraPermissionListener) {
                onCameraPermissionListener.onCameraPermission();
            }
            return false;
        }
        caculateRotate();
        if (!startPreview(mWidth, mHeight, mHolder)) {
            return false;
        }
        return true;
    }

    /**
     * 开始预览
     */
    private boolean startPreview(int width, int height, SurfaceTexture holder) {
        // Needs both the texture and an open camera; otherwise nothing changes and false is
        // returned.
        if (null == holder || null == mCamera) {
            return false;
        }
        Camera.Parameters p = mCamera.getParameters();
        List<Size> ss = p.getSupportedPreviewSizes();
        Size optimalSize = getOptimalPreviewSize(ss, width, height);

        p.setPreviewSize(optimalSize.width, optimalSize.height);
        // YV12 is the byte layout that onPreviewFrame passes on.
        p.setPreviewFormat(ImageFormat.YV12);

        GenseeLog.d(TAG, "optimalSize w =  " + optimalSize.width + " h = " + optimalSize.height);
        mCamera.setParameters(p);

        // Portrait turns the on-screen preview by 90 degrees. The rotation for sent frames travels
        // separately in videoParam.rotate.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mCamera.setDisplayOrientation(90);
        } else {
            mCamera.setDisplayOrientation(0);
        }

        mCamera.setPreviewCallback(this);

        try {
            mCamera.setPreviewTexture(holder);
            mCamera.startPreview();
            mPreviewRunning = true;
        } catch (Exception ex) {
            releaseCamera();
            GenseeLog.e(TAG, "openCamera fail");
            GenseeLog.e(TAG, ex);
            return false;
        }
        return true;
    }

    /**
     * 横屏切竖屏
     */
    public void setOrientation(int orientation) {
        // Values other than portrait or landscape leave the orientation unchanged. A running
        // preview is updated at once, and only when the value actually changed.
        int old = this.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.orientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.orientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        if (old != this.orientation && mPreviewRunning && null != mCamera) {
            caculateRotate();
            mCamera.setDisplayOrientation(this.orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
        }
    }

    /**
     * 关闭相机
     */
    private boolean releaseCamera() {
        // The preview callback is cleared before stopping, so no further frames reach
        // onPreviewFrame. mPreviewRunning is left as it was.
        synchronized (cameraLock) {
            if (null != mCamera) {
                if (mPreviewRunning) {
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                }
                mCamera.release();
            }
            mCamera = null;
        }
        return true;
    }

    /**
     * 初始化相机
     */
    private boolean initCamera(SurfaceTexture holder) {
        // With no texture nothing opens and false is returned.
        if (null != holder) {
            // A camera still held, as when open is called again, is let go before the next opens.
            releaseCamera();
            // A remembered index is reopened. Otherwise, with more than one camera, the first
            // front camera that opens is chosen and remembered. A single camera at index 0 opens
            // without its index being stored. With zero cameras, or several where no front one
            // opens, mCamera stays null.
            if (cameraIndex != -1) {
                Camera.getCameraInfo(cameraIndex, cameraInfo);
                mCamera = openCamera(cameraIndex);
            } else {
                int cameraNum = Camera.getNumberOfCameras();
                if (cameraNum != 1) {
                    for (int i = 0; i < cameraNum; i++) {
                        Camera.getCameraInfo(i, cameraInfo);
                        if (CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing) {
                            mCamera = openCamera(i);
                            if (null != mCamera) {
                                cameraIndex = i;
                                break;
                            }
                        }
                    }
                } else {
                    int index = 0;
                    Camera.getCameraInfo(index, cameraInfo);
                    mCamera = openCamera(index);
                }
            }
        }
        GenseeLog.d(TAG, "initCamera mCamera = " + mCamera);
        if (null != mCamera) {
            return true;
        }
        return false;
    }

    /**
     * 相机打开
     */
    private Camera openCamera(int index) {
        Camera tmp = null;
        // The info listener is told even when opening failed, and then it gets a null camera.
        synchronized (cameraLock) {
            try {
                tmp = Camera.open(index);
            } catch (RuntimeException e) {
                e.printStackTrace();
                GenseeLog.w(TAG, "openCamera " + e.toString());
            }
            if (null != onCameraInfoListener) {
                onCameraInfoListener.onCameraInfo(tmp, cameraInfo, index);
            }
        }
        return tmp;
    }

    /**
     * 视频开启后是否创建试图
     */
    public boolean isHolderCreated() {
        // True from the moment the texture becomes available until it is destroyed.
        if (null != mHolder) {
            return true;
        }
        return false;
    }

    /**
     * 关闭视频
     */
    public boolean close() {
        return doCameraClose();
    }

    /**
     * 打开视频
     */
    public boolean open(final Object param) {
        // Posted tasks run in order on the UI thread: the view is made visible first, and 300 ms
        // later the parameters are read and the camera opened. The outcome reaches the caller only
        // through the listeners.
        post(new Runnable() {
            @Override
            public void run() {
                if (View.VISIBLE != getVisibility()) {
                    setVisibility(View.VISIBLE);
                }
            }
        });
        postDelayed(new Runnable() {

            @Override
            public void run() {
                videoParam = (VideoParam) param;

                if (null != videoParam) {
                    mHeight = videoParam.height;
                    mWidth = videoParam.width;
                    // Stays -1 while no camera has been chosen; once one has, the index carried in
                    // videoParam replaces it.
                    cameraIndex = -1 != cameraIndex ? videoParam.cameraIndex : cameraIndex;
                    doCameraOpen();
                }
            }
        }, 300);

        return false;
    }

    /**
     * 获取相机
     */
    public Camera getCamera() {
        // Null whenever no camera is open.
        return mCamera;
    }


    /**
     * 设置相机权限监听
     */
    public void setOnCameraPermissionListener(OnCameraPermissionListener onCameraPermissionListener) {
        this.onCameraPermissionListener = onCameraPermissionListener;
    }

    public void setOnCameraInfoListener(OnCameraInfoListener onCameraInfoListener){
        this.onCameraInfoListener = onCameraInfoListener;
    }
    /**
     * 相机权限监听
     */
    public interface OnCameraPermissionListener {
        /**
         * 相机权限
         */
        void onCameraPermission();
    }


    /**
     * Called from openCamera on each attempt, with a null camera when opening failed.
     */
    public interface OnCameraInfoListener {
        void onCameraInfo(Camera camera, CameraInfo cameraInfo, int cameraIndex);

    }
}
