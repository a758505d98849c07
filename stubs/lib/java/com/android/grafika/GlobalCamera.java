// Stand-in for the camera encoder (a device): while started it delivers a 640x480 H.264-like
// stream at 10 frames a second through StreamListener, from SyntheticVideoStream.
package com.android.grafika;

import android.content.Context;
import android.media.MediaFormat;
import android.view.Surface;

public class GlobalCamera {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int FRAME_RATE = 10;

    public interface StreamListener {
        void onStreamStarted(GlobalCamera camera, MediaFormat format);

        void onStreamData(GlobalCamera camera, byte[] buffer, int offset, int length, long presentationTimeUs, int flags);

        void onStreamStoped(GlobalCamera camera);
    }

    private final SyntheticVideoStream stream;

    /**
     * There is no camera to show, so the preview surface and the last flag are not used.
     */
    public GlobalCamera(Context context, final StreamListener listener, Surface preview, boolean flag) {
        stream = new SyntheticVideoStream(WIDTH, HEIGHT, FRAME_RATE) {
            @Override
            protected void onStarted(MediaFormat format) {
                listener.onStreamStarted(GlobalCamera.this, format);
            }

            @Override
            protected void onData(byte[] buffer, int offset, int length, long presentationTimeUs, int flags) {
                listener.onStreamData(GlobalCamera.this, buffer, offset, length, presentationTimeUs, flags);
            }

            @Override
            protected void onStopped() {
                listener.onStreamStoped(GlobalCamera.this);
            }
        };
    }

    public void start() {
        stream.start();
    }

    public void stop() {
        stream.stop();
    }

    public int copyWithHeader(byte[] src, int offset, int length, int flags, byte[] out) {
        return SyntheticVideoStream.copyWithHeader(src, offset, length, flags, out);
    }

    public static boolean isKeyFrame(int flags) {
        return SyntheticVideoStream.isKeyFrame(flags);
    }
}
