// Stand-in for the screen capture encoder (a device): while started it delivers an H.264-like
// stream of the screen's size (scaled into the chosen VideoSize) through OnStreamListener, from
// com.android.grafika.SyntheticVideoStream, instead of encoding the MediaProjection's frames.
package com.rentevio.media;

import android.content.Context;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import com.android.grafika.SyntheticVideoStream;

public class ScreenRecorder {
    private static final int FRAME_RATE = 15;
    private static final ScreenRecorder INSTANCE = new ScreenRecorder();

    public enum VideoSize {
        MAX_720P(1280, 720);

        final int longSide;
        final int shortSide;

        VideoSize(int longSide, int shortSide) {
            this.longSide = longSide;
            this.shortSide = shortSide;
        }
    }

    public interface OnStreamListener {
        void onStreamStarted(ScreenRecorder recorder, MediaFormat format);

        void onStreamData(ScreenRecorder recorder, byte[] buffer, int offset, int length, long presentationTimeUs, int flags);

        void onStreamStoped(ScreenRecorder recorder);
    }

    private VideoSize videoSize = VideoSize.MAX_720P;
    private volatile int width;
    private volatile int height;
    private OnStreamListener listener;
    private MediaProjection projection;
    private SyntheticVideoStream stream;

    public static ScreenRecorder getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isActivated(OnStreamListener listener) {
        return stream != null && this.listener == listener;
    }

    public synchronized void setVideoSize(VideoSize videoSize) {
        this.videoSize = videoSize;
    }

    public void start(Context context, MediaProjection projection, final OnStreamListener listener) {
        stop(this.listener, false);
        SyntheticVideoStream s;
        synchronized (this) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int longSide = Math.max(dm.widthPixels, dm.heightPixels);
            int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
            float scale = Math.min(1f, Math.min((float) videoSize.longSide / longSide, (float) videoSize.shortSide / shortSide));
            // 编码器要求偶数尺寸
            width = Math.round(dm.widthPixels * scale) & ~1;
            height = Math.round(dm.heightPixels * scale) & ~1;
            this.listener = listener;
            this.projection = projection;
            s = stream = new SyntheticVideoStream(width, height, FRAME_RATE) {
                @Override
                protected void onStarted(MediaFormat format) {
                    listener.onStreamStarted(ScreenRecorder.this, format);
                }

                @Override
                protected void onData(byte[] buffer, int offset, int length, long presentationTimeUs, int flags) {
                    listener.onStreamData(ScreenRecorder.this, buffer, offset, length, presentationTimeUs, flags);
                }

                @Override
                protected void onStopped() {
                    listener.onStreamStoped(ScreenRecorder.this);
                }
            };
        }
        s.start();
    }

    /**
     * Stops when listener is the one that started it; with stopProjection the MediaProjection is
     * ended too.
     */
    public void stop(OnStreamListener listener, boolean stopProjection) {
        SyntheticVideoStream s;
        MediaProjection p;
        synchronized (this) {
            if (stream == null || this.listener != listener) {
                return;
            }
            s = stream;
            p = projection;
            stream = null;
            projection = null;
            this.listener = null;
        }
        s.stop();
        if (stopProjection && p != null) {
            p.stop();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return FRAME_RATE;
    }

    public int copyWithHeader(byte[] src, int offset, int length, int flags, byte[] out) {
        return SyntheticVideoStream.copyWithHeader(src, offset, length, flags, out);
    }

    public static boolean isKeyFrame(int flags) {
        return SyntheticVideoStream.isKeyFrame(flags);
    }
}
