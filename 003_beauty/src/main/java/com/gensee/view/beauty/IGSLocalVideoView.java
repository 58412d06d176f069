package com.gensee.view.beauty;

import android.hardware.Camera;

import com.gensee.videoparam.IVideoCoreInterface;

/**
 * A local camera view whose frames go to a video core.
 */
public interface IGSLocalVideoView {

    void setGSLocalVideoViewType(IGSLocalVideoViewType type);

    boolean open(Object param, IVideoCoreInterface iVideoCoreInterface);

    Camera getCamera();

    void setVideoCore(IVideoCoreInterface iVideoCoreInterface);
}
