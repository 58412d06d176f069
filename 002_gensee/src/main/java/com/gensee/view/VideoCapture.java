/*
 * Opens an Android camera, shows its preview on a surface supplied through OnCaptureCallBack, and
 * passes video frames on. Opening goes open(VideoParam) or cameraOpen() → doCameraOpen →
 * initCamera (pick and open a camera) → caculateRotate → startPreview (size, YV12 format, frame
 * callback). Camera frames reach onPreviewFrame and go to the room's video event, while frames
 * from addData and the hardware encoder go to the IVideoCoreInterface. cameraLock guards opening
 * and releasing mCamera. setOnCaptureCallBack and a VideoParam must be set before opening: with no
 * callback there is no holder, so no camera opens.
 */
package com.gensee.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;

import com.gensee.meida.VideoData;
import com.gensee.meida.ViEncoder;
import com.gensee.room.RTRoom;
import com.gensee.utils.GenseeLog;
import com.gensee.video.AbsVideoBase;
import com.gensee.video.VideoParam;
import com.gensee.videoparam.IVideoCoreInterface;

import java.io.IOException;
import java.util.List;

public class VideoCapture implements ILocalVideoView, Camera.PreviewCallback{
    private static final String TAG = "AbsLocalVideoView";
    /**
     * Held while opening and releasing, so one thread never releases a camera that another is
     * opening.
     */
    private Object cameraLock = new Object();
    protected int orientation = Configuration.ORIENTATION_LANDSCAPE;
    protected Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    protected Camera mCamera = null;
    private OnCameraInfoListener onCameraInfoListener;
    protected VideoParam videoParam;

    protected boolean mPreviewRunning = false;
    private int mWidth = 0;  ///< 预览区域宽
    private int mHeight = 0; ///< 预览区域高
    /**
     * Index of the open camera, or -1 while none has been picked; initCamera uses it as the choice
     * to reopen.
     */
    private int cameraIndex = -1;
    protected OnCaptureCallBack captureCallBack;

    /**
     * Where frames from addData go, given with open(Object, IVideoCoreInterface) or setVideoCore.
     */
    protected IVideoCoreInterface iVideoCoreInterface;
    protected boolean isHardEncoded = false;
    /**
     * Made and started when hard encode is first turned on; its H.264 output goes to the video core.
     */
    protected ViEncoder mVideoHardEncoded;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        ((AbsVideoBase)RTRoom.getIns().getVideoEvent()).sendVideoData(data, videoParam);
    }

    @Override
    public boolean isCameraSwitchEnable() {
        if (Camera.getNumberOfCameras() > 1) {
            return true;
        }

        return false;
    }

    @Override
    public void doCameraSwitch() {
        // With two cameras and cameraIndex 1, the next index is (1 + 1) % 2 = 0; from -1 it is 0.
        int cameraNumber = Camera.getNumberOfCameras();
        if (cameraNumber < 2) {
            GenseeLog.w("this divice can't switch camera");
            return;
        }
        // The current camera is let go first, because the next one is opened while none is held.
        releaseCamera();

        int nextCameraIndex = (cameraIndex + 1) % cameraNumber;
        // cameraInfo is filled before caculateRotate, so the rotation follows the new camera's
        // facing.
        Camera.getCameraInfo(nextCameraIndex, cameraInfo);
        caculateRotate();
        mCamera = openCamera(nextCameraIndex);
        if (mCamera == null) {
            if (onCameraPermissionListener != null) {
                onCameraPermissionListener.onCameraPermission();
            }
            return;
        }
        if(!startPreview(mWidth, mHeight)) {
            return;
        }
        // cameraIndex moves only once the preview has started; on failure it keeps the old index
        // while mCamera may be null.
        cameraIndex = nextCameraIndex;
    }

    /**
     * 设置APP屏幕方向
     *
     * @param orientation
     */
    @Override
    public void setOrientation(final int orientation) {
        // Values other than portrait or landscape leave the orientation as it was.
        final int oldOrientation = this.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.orientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.orientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        // The display is turned only when the orientation really changed while a preview runs.
        if (oldOrientation != this.orientation && mPreviewRunning && null != mCamera) {
            caculateRotate();
            mCamera.setDisplayOrientation(this.orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
        }
    }

    @Override
    public Camera getCamera() {
        return mCamera;
    }

    private OnCameraPermissionListener onCameraPermissionListener;

    @Override
    public void setOnCameraPermissionListener(OnCameraPermissionListener onCameraPermissionListener) {
        this.onCameraPermissionListener = onCameraPermissionListener;
    }

    @Override
    public void setOnCameraInfoListener(OnCameraInfoListener onCameraInfoListener) {
        this.onCameraInfoListener = onCameraInfoListener;
    }

    public void setVideoParam(VideoParam videoParam) {
        this.videoParam = videoParam;
        mHeight = this.videoParam.height;
        mWidth = this.videoParam.width;
        // Takes the index from videoParam only when an index is already set; while it is -1 it
        // stays -1.
        cameraIndex = cameraIndex != -1 ?  this.videoParam.cameraIndex : cameraIndex;
    }

    /**
     * Among sizes within 0.05 of the w/h ratio, picks the one whose height is closest to h; with
     * none in range, the closest height of all. For 640x480 (ratio 1.333) and sizes 1280x720
     * (1.778), 800x600 and 640x480, 1280x720 is out and 640x480 wins with a height gap of 0. Ties
     * keep the earlier size, since the test is strict. Returns null for a null list.
     */
    public static Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        if (sizes == null) {
            return null;
        }
        double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) w / h;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE)//允许一定的差值
            {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        // Cannot find the one match the aspect ratio, ignore the requirement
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
     * Needs videoParam to be set. Portrait gives 90 for a front camera and 270 for a back one;
     * landscape always gives 0.
     */
    protected void caculateRotate() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing) {
                videoParam.rotate = 90;
            } else {
                videoParam.rotate = 270;
            }
        } else {
            videoParam.rotate = 0;
        }
    }

    /**
     * Returns null when Camera.open throws. The listener is still told, with the null camera.
     */
    protected Camera openCamera(final int cameraIndex) {
        Camera camera = null;
        synchronized (cameraLock) {
            try {
                camera = Camera.open(cameraIndex);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                GenseeLog.w(TAG, "openCamera " + ex.toString());
            }
            if (onCameraInfoListener != null) {
                onCameraInfoListener.onCameraInfo(camera, cameraInfo, cameraIndex);
            }
            return camera;
        }
    }

    /**
     * Stops a running preview, then applies the stored size and orientation again.
     */
    protected void rePreView() {
        if (mPreviewRunning) {
            mCamera.stopPreview();
        }

        startPreview(mWidth, mHeight);
    }

    private boolean startPreview(int width, int height) {
        // Without a ready surface no preview starts and false is returned.
        if(!isHolderCreated()) {
            return false;
        } 

        if (null != mCamera) {
            Camera.Parameters p = mCamera.getParameters();
            List<Size> ss = p.getSupportedPreviewSizes();
            Size optimalSize = getOptimalPreviewSize(ss, width, height);
            p.setPreviewSize(optimalSize.width, optimalSize.height);
            // YV12 is the layout that onPreviewFrame and addData pass on.
            p.setPreviewFormat(ImageFormat.YV12);
            GenseeLog.d(TAG, "optimalSize w =  "+optimalSize.width + " h = " + optimalSize.height);
            mCamera.setParameters(p);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCamera.setDisplayOrientation(90);
            } else {
                mCamera.setDisplayOrientation(0);
            }
            // Registers onPreviewFrame for each frame of this preview.
            mCamera.setPreviewCallback(this);
            try {
                toStartPreview(mCamera, cameraIndex);
                // Set only after startPreview returned, so a failure leaves the flag as it was.
                mPreviewRunning = true;
                return true;
            } catch (Exception ex) {
                // A camera that failed to preview is released so it does not stay held.
                releaseCamera();
                GenseeLog.e(TAG, "openCamera fail");
                GenseeLog.e(TAG, ex);
                return false;
            }
        }

        return false;
    }

    protected void toStartPreview(Camera camera, int cameraId) throws Exception {
        setPreviewHolder(camera);
        camera.startPreview();
    }

    /**
     * Reports a missing camera to the permission listener, since an open failure is treated as a
     * permission problem.
     */
    protected boolean doCameraOpen() {
        if(!initCamera()) {
            if (onCameraPermissionListener != null) {
                onCameraPermissionListener.onCameraPermission();
            }
            return false;
        }
        caculateRotate();

        if(!startPreview(mWidth, mHeight)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean close() {
        return doCameraClose();
    }

    private boolean doCameraClose() {
        return closeCamera();
    }

    /**
     * releaseCamera keeps mPreviewRunning, so only a full close clears it.
     */
    private boolean closeCamera() {
        boolean rel = releaseCamera();
        mPreviewRunning = false;
        return rel;
    }

    /**
     * Stops the preview only when one runs, and always drops mCamera. mPreviewRunning is left as
     * it was, which lets surfaceAvailable see a capture that should run but has no camera.
     */
    protected boolean releaseCamera() {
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
     * Without a ready surface nothing is opened, and the result just reflects whether mCamera is
     * set. A stored index is reopened; one camera means index 0; otherwise the first front camera
     * that opens is used. With no front camera, the result is false.
     */
    protected boolean initCamera() {
        if (isHolderCreated()) {
            // A camera still held, as when open is called again, is let go before the next opens.
            releaseCamera();
            if (cameraIndex != -1) {
                Camera.getCameraInfo(cameraIndex, cameraInfo);
                mCamera = openCamera(cameraIndex);
            } else {
                int cameraNumber = Camera.getNumberOfCameras();
                if (cameraNumber == 1) {
                    int index = 0;
                    Camera.getCameraInfo(index, cameraInfo);
                    mCamera = openCamera(index);
                } else {
                    for (int i = 0; i < cameraNumber; ++i) {
                        Camera.getCameraInfo(i, cameraInfo);
                        if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing) {
                            mCamera = openCamera(i);
                            if (null != mCamera) {
                                cameraIndex = i;
                                break;
                            }
                        }
                    }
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
     * Gives the camera to the callback so it can attach its surface; with no callback, the preview
     * has no holder.
     */
    protected boolean setPreviewHolder(Camera camera) throws IOException{
        if (captureCallBack == null) {
            return false;
        }
        return captureCallBack.onSetPreviewHolder(camera);
    }

    @Override
    public boolean isHolderCreated() {
        if (captureCallBack == null) {
            return false;
        }
        return captureCallBack.isHolderCreated();
    }

    @Override
    public boolean open(Object object) {
        // Anything other than a VideoParam is refused without touching the camera.
        if (object instanceof VideoParam) {
            setVideoParam((VideoParam) object);
            return doCameraOpen();
        }
        return false;
    }

    public boolean isPreviewing() {
        return mPreviewRunning;
    }

    /**
     * Keeps the video core and the VideoParam; the camera opens with cameraOpen().
     */
    public boolean open(Object param, IVideoCoreInterface core) {
        iVideoCoreInterface = core;
        if (param instanceof VideoParam) {
            setVideoParam((VideoParam) param);
        }
        return false;
    }

    public boolean cameraOpen() {
        return doCameraOpen();
    }

    public void setVideoCore(IVideoCoreInterface core) {
        iVideoCoreInterface = core;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * A new surface: reopens the camera when capture was running and the camera had been let go.
     */
    public void surfaceAvailable() {
        if (mPreviewRunning && mCamera == null) {
            doCameraOpen();
        }
    }

    /**
     * Applies the preview again so that a new rotation takes effect.
     */
    protected void notifyPreviewSize() {
        rePreView();
    }

    /**
     * The size that the next preview uses.
     */
    public void setVideoSize(Context context, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * A frame read back from the renderer. Only one that holds a whole width x height YV12 frame is
     * sent.
     */
    public void addData(byte[] yv12, int width, int height) {
        // A YV12 frame needs width * height * 3 / 2 bytes, so 640x480 needs 460800; shorter or
        // null buffers are dropped.
        if (yv12 == null || yv12.length < width * height * 3 / 2) {
            return;
        }
        sendValidData(new VideoData(yv12, width, height, 0, yv12.length, VideoData.CMD_ENCODER_ENCODE, 0));
    }

    protected void sendValidData(VideoData data) {
        if (iVideoCoreInterface != null) {
            // Only the bytes are sent; the frame size comes from videoParam, not from the
            // VideoData.
            iVideoCoreInterface.sendVideoData(data.getData(), videoParam);
        }
    }

    public void setHardEncode(boolean isHardEncode) {
        isHardEncoded = isHardEncode;
        // The encoder is made and started once; turning the flag off leaves it running until
        // release().
        if (isHardEncoded && mVideoHardEncoded == null) {
            mVideoHardEncoded = new ViEncoder() {
                @Override
                public void onEncode(byte[] outputBuffer, int offset, int size, int flags, int width, int height) {
                    if (iVideoCoreInterface != null) {
                        // Encoded output is sent whole, with offset, size and flags not passed on.
                        iVideoCoreInterface.sendVideoData(outputBuffer, videoParam);
                    }
                }
            };
            mVideoHardEncoded.start();
        }
    }

    /**
     * Closes the camera and ends the hardware encoder.
     */
    public void release() {
        close();
        if (mVideoHardEncoded != null) {
            mVideoHardEncoded.release();
            mVideoHardEncoded = null;
        }
    }

    /**
     * Supplies the preview surface: isHolderCreated gates each open and preview, and
     * onSetPreviewHolder attaches the camera.
     */
    public interface OnCaptureCallBack {
        boolean onSetPreviewHolder(Camera camera) throws IOException;
        boolean isHolderCreated();
        Context getContext();
    }

    public void setOnCaptureCallBack(OnCaptureCallBack captureCallBack) {
        this.captureCallBack = captureCallBack;
    }
}
