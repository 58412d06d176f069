/*
 * Video events the conferencing engine invokes: notices about joining, cameras, users and their
 * display state, and frames to render, plus camera queries and capture commands that the
 * implementer must answer.
 */
package com.gensee.routine;

/**
 * Events of the conferencing engine. The engine calls these methods.
 */
public interface IRTEvent {

	interface IVideoEvent {

		void onVideoJoinConfirm(boolean isOk);

		void onVideoCameraAvailiable(boolean isAvailiable);

		void onVideoCameraClosed();

		void onVideoCameraOpened();

		void onVideoDisplay(UserInfo user);

		void onVideoActived(UserInfo user, boolean bActived);

		void onVideoUndisplay(long userId);

		void onVideoSyncDisplay(boolean bAutoSync, long[] users);

		void onVideoJoin(UserInfo user);

		void onVideoLeave(long userId);

		void onVideoData4Render(long userId, int width, int height, int dwFrameFormat,
				float fDisplayRatio, byte data[], int len);

		String getDeviceName(int index);

		/**
		 * The example passes the name from getDeviceName as uniq, with 320x240 at 15 fps.
		 */
		boolean startCaptureVideo(long sendHandle, String uniq, int width, int height, int fps);

		boolean stopCaptureVideo();

		int getNumberOfCameras();
	}
}
