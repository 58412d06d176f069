package com.gensee.callback;

import com.gensee.routine.UserInfo;

/**
 * The app's listener for the video module, handed in with setVideoCallBack. Frames arrive on the
 * engine's thread, the other events on the module's worker.
 */
public interface IVideoCallBack {

	void onVideoJoinConfirm(boolean isOk);

	void onVideoCameraAvailiable(boolean isAvailiable);

	void onVideoCameraOpened();

	void onVideoCameraClosed();

	void onVideoJoin(UserInfo user);

	void onVideoLeave(long userId);

	void onVideoDisplay(UserInfo user);

	void onVideoActived(UserInfo user, boolean bActived);

	void onVideoUndisplay(long userId);

	void onVideoDataRender(long userId, int width, int height, int frameFormat,
			float displayRatio, byte[] data);
}
