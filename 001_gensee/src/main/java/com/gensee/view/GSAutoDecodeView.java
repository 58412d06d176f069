/*
 * Plays encoded video inside a black layout, using a centred SurfaceView with a full-size default
 * image stacked over it. When the surface is created, a ViDecoder is built on it and the default
 * image is shown. When the surface is destroyed, the decoder is released, joined and dropped. Each
 * frame passed to onReceiveFrame is checked for a header frame, which hides the image. A change in
 * frame size posts a resize that keeps the video's aspect ratio, and the data then goes to the
 * decoder if one exists.
 */
package com.gensee.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gensee.meida.ViDecoder;
import com.gensee.utils.GenseeLog;

/**
 * 自解码视频播放控件;
 * <ul>使用说明
 * <li>必须在 {@link IVideoIndication#onReceiveFrame(byte[], int, int)} 回调中更新</li>
 * </ul>
 */
public class GSAutoDecodeView extends RelativeLayout implements IVideoIndication, SurfaceHolder.Callback {
    private SurfaceView mSurfaceView;

    /**
     * Set only between surfaceCreated and surfaceDestroyed, and null otherwise.
     */
    private ViDecoder mViDecoder;
    /**
     * Dimensions of the last received frame, zero until one arrives, and reused by onSizeChanged.
     */
    private int nVideoWidth;
    private int nVideoHeight;
    private ImageView ivDefault;

    public GSAutoDecodeView(Context context) {
        this(context, null);
    }

    public GSAutoDecodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GSAutoDecodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.BLACK);
        setGravity(Gravity.CENTER);

        mSurfaceView = new SurfaceView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(mSurfaceView, lp);

        ivDefault = new ImageView(getContext());
        LayoutParams lpDefault = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(ivDefault, lpDefault);

        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGB_565);
    }

    /**
     * 设置默认图片这里是全屏填充
     *
     * @param resId
     */
    public void setDefaultImg(int resId) {
        // Set as the background, so the image is stretched over the whole view rather than scaled
        // like a source image.
        ivDefault.setBackgroundResource(resId);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the surface size from the last known frame size once the new view size has
        // settled.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                calculateSurfaceViewSize(nVideoWidth, nVideoHeight, w, h);
            }
        }, 50);

    }

    /**
     * Scales the video by the smaller of the two view-to-video ratios, so it fits inside the view.
     * For example, a 640x480 video in a 1080x1920 view gives ratios 1.6875 and 4.0, and the
     * surface becomes 1080x810, centred.
     */
    private void calculateSurfaceViewSize(int nVideoWidth, int nVideoHeight,
                                          int nViewWidth, int nViewHeight) {
        float fWidthRatio = (float) nViewWidth / nVideoWidth;
        float fHeightRatio = (float) nViewHeight / nVideoHeight;
        float fRatio = Math.min(fWidthRatio, fHeightRatio);

        int nNewSurfaceWidth = (int) (nVideoWidth * fRatio);
        int nNewSurfaceHeight = (int) (nVideoHeight * fRatio);
        final LayoutParams lp = (LayoutParams) mSurfaceView.getLayoutParams();
        lp.width = nNewSurfaceWidth;
        lp.height = nNewSurfaceHeight;
        lp.addRule(CENTER_IN_PARENT);
        mSurfaceView.setLayoutParams(lp);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mViDecoder = new ViDecoder();
        mViDecoder.setSurface(holder.getSurface());
        // The default image reappears each time the surface is recreated, until the next header
        // frame hides it.
        ivDefault.setVisibility(VISIBLE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        GenseeLog.d("GSAutoDecodeView surfaceChanged width = " + width + " heigth = " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The decoder is joined after release so it has finished before the reference is cleared.
        mViDecoder.release();
        try {
            mViDecoder.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mViDecoder = null;
    }

    @Override
    public void onReceiveFrame(byte[] data, final int width, final int height) {
        // A length of width*height*2 matches two bytes per pixel, meaning raw RGB565 rather than
        // encoded data. A 320x240 frame of 153600 bytes is ignored.
        if (data.length == width * height * 2) {
            GenseeLog.d("GSAutoDecodeView onReceiveFrame rgb565 data, will be return");
            return;
        }

        int frameType = (data[4] & 0x1F);
        // NAL unit type after the 4-byte start code: 7 = SPS, 8 = PPS
        if ((frameType == ViDecoder.AVC_HEADER_FLAG1 || frameType == ViDecoder.AVC_HEADER_FLAG2)) {
            // Checking visibility first avoids posting a hide for every header frame. The change
            // itself runs through the view's message queue.
            if (ivDefault.getVisibility() != GONE) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ivDefault.setVisibility(GONE);
                    }
                });

            }
        }
        // Resizes only when the frame size changes, using the view's size at the time the posted
        // task runs.
        if (nVideoWidth != width || nVideoHeight != height) {
            post(new Runnable() {
                @Override
                public void run() {
                    calculateSurfaceViewSize(width, height, getWidth(), getHeight());
                }
            });
        }
        nVideoWidth = width;
        nVideoHeight = height;
        // Frames that arrive while there is no surface are dropped. The field is read once, as
        // surfaceDestroyed may clear it on the UI thread meanwhile.
        ViDecoder decoder = mViDecoder;
        if (decoder != null) decoder.decode(0, data, width, height, 0);
    }

    @Override
    public void setVisibility(int visibility) {
        // Keeps the surface's visibility in step with the container, so hiding the view also hides
        // the surface.
        if (mSurfaceView.getVisibility() != visibility) {
            mSurfaceView.setVisibility(visibility);
        }
        super.setVisibility(visibility);
    }

    /**
     * 渲染一个默认黑色图片
     */
    public void renderDefault() {
        // Hiding the surface and showing it again in a later pass lets it be recreated, which shows
        // the default image again.
        mSurfaceView.setVisibility(View.GONE);
        post(new Runnable() {
            @Override
            public void run() {
                mSurfaceView.setVisibility(View.VISIBLE);
            }
        });
    }

}
