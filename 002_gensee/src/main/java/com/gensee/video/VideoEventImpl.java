/*
 * Concrete video module that supplies the log tag and, like its base, forwards camera-opened,
 * video-join and video-leave events to the IVideoCallBack through postPool. It also holds an
 * IVideoIndication that release drops.
 */
package com.gensee.video;

import com.gensee.routine.UserInfo;
import com.gensee.utils.GenseeLog;
import com.gensee.view.IVideoIndication;

/**
 * 视频事件监听
 * 
 */
public class VideoEventImpl extends AbsVideoBase{

	private static final String TAG = "VideoEventImpl";

	private IVideoIndication localIndication;

	@Override
	protected String onGetLogTag() {
		return TAG;
	}

	@Override
	public void onVideoCameraOpened() {
		GenseeLog.d(TAG, "onVideoCameraOpened");
		if (mVideoCallback != null) {
			// Skipped entirely when no callback is set.
			postPool(new Runnable() {
				@Override
				public void run() {
					mVideoCallback.onVideoCameraOpened();
				}
			});
		}
	}

	@Override
	public void onVideoJoin(final UserInfo user) {
		GenseeLog.d(TAG, "onVideoJoin user = " + user);
		if (mVideoCallback != null) {
			postPool(new Runnable() {
				@Override
				public void run() {
					mVideoCallback.onVideoJoin(user);
				}
			});
		}
	}

	@Override
	public void onVideoLeave(final long userId) {
		GenseeLog.d(TAG, "onVideoLeave userId = " + userId);
		if (mVideoCallback != null) {
			postPool(new Runnable() {
				@Override
				public void run() {
					mVideoCallback.onVideoLeave(userId);
				}
			});
		}
	}

	public void setLocalIndication(IVideoIndication indication) {
		localIndication = indication;
	}

	@Override
	public void release() {
		// The base release runs first, and then the indication reference is cleared.
		super.release();
		localIndication = null;
	}
}
