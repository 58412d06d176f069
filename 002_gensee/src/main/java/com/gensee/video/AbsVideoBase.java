/*
 * Connects the native video engine, loaded from gensee_engine when the class initializes, to the
 * app. Engine events are logged and handed to the IVideoCallBack through postPool. Render frames
 * are the exception: they go to the callback directly on the calling thread. The capture side
 * works in sequence: getDeviceName records camera names, startCaptureVideo picks one from that
 * record, stores the send handle and opens the local preview view with a VideoParam, and
 * sendVideoData copies each frame into a reused buffer and passes it to the native onVideoData.
 * getDeviceName must run before startCaptureVideo, or the camera list is empty and start fails.
 */
package com.gensee.video;

import android.hardware.Camera;
import android.view.View;

import com.gensee.callback.IVideoCallBack;
import com.gensee.room.AbsModule;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.UserInfo;
import com.gensee.utils.GenseeLog;
import com.gensee.videoparam.IVideoCoreInterface;
import com.gensee.view.LocalTextureVideoView;
import com.gensee.view.LocalVideoView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 视频基类
 * 
 */
public abstract class AbsVideoBase extends AbsModule implements
		IRTEvent.IVideoEvent, IVideoCoreInterface {

	private static final String TAG = "AbsVideoBase";

	static {
		// Runs once when the class is initialized, before any native method can be called.
		System.loadLibrary("gensee_engine");
	}

	/**
	 * Send handle stored by startCaptureVideo; 0 means no capture is active and blocks
	 * sendVideoData.
	 */
	private long videoHandle = 0;

	/**
	 * Names from getDeviceName, without duplicates. A name's position here becomes the camera id
	 * in VideoParam, which matches the Camera index only when names were queried in index order
	 * from 0.
	 */
	private List<String> cameras = null;

	/**
	 * Reused across frames and reallocated only when the frame length changes.
	 */
	private byte[] videoTmpBuffer;

	private View mLocalVideoView;

	protected boolean isLodPlaying = false;

	protected IVideoCallBack mVideoCallback;

	protected long localUserId;

	@Override
	public void onVideoJoinConfirm(final boolean isOk) {
		GenseeLog.d(TAG, "onVideoJoinConfirm isOk = " + isOk);
		if (mVideoCallback != null) {
			// The parameters are final so the Runnable can capture them.
			postPool(new Runnable() {
				@Override
				public void run() {
					mVideoCallback.onVideoJoinConfirm(isOk);
				}
			});
		}
	}

	@Override
	public void onVideoCameraAvailiable(final boolean isAvailiable) {
		GenseeLog.d(TAG, "onVideoCameraAvailiable isAvailiable = "
				+ isAvailiable);
		if (mVideoCallback != null) {
			postPool(new Runnable() {
				@Override
				public void run() {
					mVideoCallback.onVideoCameraAvailiable(isAvailiable);
				}
			});
		}
	}

	@Override
	public void onVideoCameraClosed() {
		GenseeLog.d(TAG, "onVideoCameraClosed");
		if (mVideoCallback != null) {
			postPool(new Runnable() {
				@Override
				public void run() {
					mVideoCallback.onVideoCameraClosed();
				}
			});
		}
	}

	@Override
	public void onVideoDisplay(final UserInfo user) {
		GenseeLog.d("onVideoDisplay user = " + user);
		if (mVideoCallback != null) {
			postPool(new Runnable() {
				@Override
				public void run() {
					mVideoCallback.onVideoDisplay(user);
				}
			});
		}
	}

	@Override
	public void onVideoActived(final UserInfo user, final boolean bActived) {
		GenseeLog.d(TAG, "onVideoActived user = " + user + " bActived = "
				+ bActived);
		if (mVideoCallback != null) {
			postPool(new Runnable() {
				@Override
				public void run() {
					mVideoCallback.onVideoActived(user, bActived);
				}
			});
		}
	}

	@Override
	public void onVideoUndisplay(final long userId) {
		GenseeLog.d(TAG, "onVideoUndisplay userId = " + userId);
		if (mVideoCallback != null) {
			postPool(new Runnable() {
				@Override
				public void run() {
					mVideoCallback.onVideoUndisplay(userId);
				}
			});
		}
	}

	@Override
	public void onVideoSyncDisplay(final boolean bAutoSync, final long[] users) {
		// This event is only logged, not forwarded.
		GenseeLog.d(TAG, "onVideoSyncDisplay bAutoSync = " + bAutoSync);
	}

	public void setVideoCallBack(IVideoCallBack back) {
		mVideoCallback = back;
	}

	/**
	 * Time of the previous frame, used only to thin out logging.
	 */
	private long nStartTime;

	@Override
	public void onVideoData4Render(final long userId, final int width,
			final int height, final int dwFrameFormat,
			final float fDisplayRatio, final byte data[], int len) {

		// Logs only after a gap of more than 1000 ms. Frames every 40 ms never log, the first
		// frame after a 1.5 s pause does, and the very first frame always logs because nStartTime
		// starts at 0.
		long nEndTime = Calendar.getInstance().getTimeInMillis();
		long nTimeLong = nEndTime - nStartTime;
		if (nTimeLong > 1000) {
			GenseeLog.d(TAG, "onVideoData4Render userId = " + userId + " len = "
					+ len);
		}
		nStartTime = nEndTime;

		// Delivered synchronously, unlike the other events; len is not forwarded.
		if (null != mVideoCallback)
			mVideoCallback.onVideoDataRender(userId, width, height,
					dwFrameFormat, fDisplayRatio, data);
	}

	@Override
	public String getDeviceName(int index) {
		GenseeLog.d(TAG, "getDeviceName index = " + index);
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(index, info);
		String devName = null;
		// Produces names such as "Camera_1_Facing front, Orientation 270", which startCaptureVideo
		// later matches by substring or exact value.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			devName = "Camera_" + index + "_Facing back, Orientation "
					+ info.orientation;
		} else {
			devName = "Camera_" + index + "_Facing front, Orientation "
					+ info.orientation;
		}
		if (cameras == null) {
			cameras = new ArrayList<String>();
		}
		if (!cameras.contains(devName)) {
			cameras.add(devName);
		}
		return devName;
	}

	@Override
	public boolean startCaptureVideo(long sendHandle, String uniq, int width,
			int height, int fps) {
		GenseeLog.d(TAG, "StartCaptureVideo sendHandle " + sendHandle
				+ " uniq = " + uniq + " width = " + width + " height = "
				+ height + " fps = " + fps);
		// Fails when no names have been recorded or uniq is null or empty.
		if (cameras == null || cameras.size() == 0 || uniq == null
				|| "".equals(uniq)) {
			return false;
		}

		videoHandle = sendHandle;

		int i = 0;
		int indexfront = -1;
		int indexUniq = -1;
		for (i = 0; i < cameras.size(); i++) {
			String name = cameras.get(i);
			if (name == null || "".equals(name)) {
				continue;
			}
			// The first front-facing entry stops the scan and wins over uniq. With [back camera at
			// 0, front camera at 1] and uniq naming the back camera, indexUniq becomes 0 and then
			// id becomes 1. If there is no front entry and no match, id stays -1.
			if (name.contains("_Facing front, Orientation ")) {
				indexfront = i;
				break;
			} else if (name.equals(uniq)) {
				indexUniq = i;
			}
		}
		int id = (indexfront == -1) ? indexUniq : indexfront;
		VideoParam param = new VideoParam(width, height, fps, id);
		// Only LocalVideoView and LocalTextureVideoView are opened; other views are ignored, and
		// true is still returned.
		if (mLocalVideoView != null) {
			if(mLocalVideoView instanceof LocalVideoView)
				((LocalVideoView)mLocalVideoView).open(param);
			else if(mLocalVideoView instanceof LocalTextureVideoView)
				((LocalTextureVideoView)mLocalVideoView).open(param);
		} else {
			GenseeLog.w(TAG, "LocalVideoView is null");

		}
		return true;
	}

	@Override
	public boolean stopCaptureVideo() {
		GenseeLog.d(TAG, "stopCaptureVideo");
		// Setting the handle to 0 makes any later sendVideoData call return -1.
		videoHandle = 0;
		if (mLocalVideoView != null) {
			if(mLocalVideoView instanceof LocalVideoView)
				((LocalVideoView)mLocalVideoView).close();
			else if(mLocalVideoView instanceof LocalTextureVideoView)
				((LocalTextureVideoView)mLocalVideoView).close();
		}
		return true;
	}

	@Override
	public int getNumberOfCameras() {
		GenseeLog.d(TAG, "NumberOfCaptureDevices");
		return Camera.getNumberOfCameras();
	}

	/**
	 * 发送视频数据
	 */
	@Override
	public int sendVideoData(byte[] data, VideoParam vp) {
		// Returns -1 when not capturing; otherwise it returns the native result.
		if (videoHandle == 0) {
			return -1;
		}
		return sendData(data, vp);
	}

	/**
	 * 底层数据发送
	 */
	private int sendData(byte[] data, VideoParam vp) {
		if (videoHandle == 0) {
			return 0;
		}
		// Allocates only when the frame size differs from the previous frame.
		if (videoTmpBuffer == null || videoTmpBuffer.length != data.length) {
			videoTmpBuffer = new byte[data.length];
		}
		GenseeLog.v(TAG, "sendData len = " + data.length);
		// The native call receives videoTmpBuffer, not the caller's array.
		System.arraycopy(data, 0, videoTmpBuffer, 0, data.length);

		return onVideoData(videoHandle, videoTmpBuffer, vp.width, vp.height,
				16, vp.bitCount, vp.rotate);
	}

	private native int onVideoData(long handle, byte[] data, int width,
			int height, int frameFormat, int bitCount, int rotate);
	
	/**
	 * Must be set before startCaptureVideo for the preview to open.
	 */
	public void setLocalVideoView(View localVideoView) {
		this.mLocalVideoView = localVideoView;
	}
}
