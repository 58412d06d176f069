package com.gensee.videoparam;

import com.gensee.video.VideoParam;

/**
 * Where captured frames go: the video core, which hands them to the engine.
 */
public interface IVideoCoreInterface {

	int sendVideoData(byte[] data, VideoParam vp);
}
