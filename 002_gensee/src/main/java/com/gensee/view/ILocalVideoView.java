/*
 * Interface for a view that shows the local camera preview, switches cameras, follows screen
 * orientation and reports camera permission problems and each camera it opens.
 */
package com.gensee.view;

import android.hardware.Camera;

public interface ILocalVideoView {

    boolean isCameraSwitchEnable();

    void doCameraSwitch();

    void setOrientation(int orientation);

    boolean isHolderCreated();

    boolean close();

    /**
     * Takes an untyped parameter object, so each view decides which type it expects.
     */
    boolean open(Object videoParam);

    Camera getCamera();

    void setOnCameraPermissionListener(OnCameraPermissionListener onCameraPermissionListener);

    void setOnCameraInfoListener(OnCameraInfoListener onCameraInfoListener);

    interface OnCameraPermissionListener {
        /**
         * 相机权限
         */
        void onCameraPermission();
    }

    interface OnCameraInfoListener {
        /**
         * Gets the opened camera, its info and its index.
         */
        void onCameraInfo(Camera camera, Camera.CameraInfo cameraInfo, int cameraIndex);

    }



}
