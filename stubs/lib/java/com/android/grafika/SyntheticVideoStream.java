// Part of the device stand-ins GlobalCamera and ScreenRecorder (camera and screen encoders are
// hardware): a thread that emits small H.264-like frames in Annex-B form at a fixed rate, with a
// key frame every second, as an encoder's output would arrive.
package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public abstract class SyntheticVideoStream implements Runnable {
    /** Sequence and picture parameter sets, each with its start code. */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1e, (byte) 0xda, 0x02, (byte) 0x80, (byte) 0xf6, (byte) 0x80};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2};

    private final int width;
    private final int height;
    private final int frameRate;
    private Thread thread;
    private volatile boolean running;

    protected SyntheticVideoStream(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    protected abstract void onStarted(MediaFormat format);

    protected abstract void onData(byte[] buffer, int offset, int length, long presentationTimeUs, int flags);

    protected abstract void onStopped();

    public synchronized void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this, getClass().getSimpleName());
            thread.start();
        }
    }

    /** Ends the thread; onStopped has run when this returns (unless called from a callback). */
    public void stop() {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
            running = false;
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        onStarted(format);
        byte[] frame = new byte[2048];
        try {
            for (long n = 0; running; n++) {
                boolean key = n % frameRate == 0;
                // 起始码 + NAL 头（关键帧 IDR，其余 P 帧）+ 不含起始码的载荷
                int length = key ? frame.length : 256;
                frame[0] = frame[1] = frame[2] = 0;
                frame[3] = 1;
                frame[4] = (byte) (key ? 0x65 : 0x41);
                for (int i = 5; i < length; i++) {
                    frame[i] = (byte) (0x80 | ((i + n) & 0x7f));
                }
                onData(frame, 0, length, n * 1000000L / frameRate, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                Thread.sleep(1000 / frameRate);
            }
        } catch (InterruptedException ignored) {
        }
        onStopped();
    }

    /** Copies a frame to out, with the SPS and PPS in front of a key frame; returns the length. */
    public static int copyWithHeader(byte[] src, int offset, int length, int flags, byte[] out) {
        int pos = 0;
        if (isKeyFrame(flags)) {
            System.arraycopy(SPS, 0, out, 0, SPS.length);
            System.arraycopy(PPS, 0, out, SPS.length, PPS.length);
            pos = SPS.length + PPS.length;
        }
        System.arraycopy(src, offset, out, pos, length);
        return pos + length;
    }

    public static boolean isKeyFrame(int flags) {
        return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    }
}
