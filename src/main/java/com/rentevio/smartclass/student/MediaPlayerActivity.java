/*
 * Decodes an H.264 stream that arrives through the remote-control listener and renders it with
 * MediaCodec onto a SurfaceView. A decoder is created only when both the surface (from
 * surfaceCreated) and a video configuration (from onVideoConfig) exist, and whichever arrives
 * second triggers startDecoder. Until then, codec-specific data and frames wait in pendingFrames
 * and are then fed to the decoder in arrival order. onPause and surfaceDestroyed tear the decoder
 * down. onPause also drops the configuration, so decoding after a resume needs a fresh
 * onVideoConfig.
 */
package com.rentevio.smartclass.student;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 播放主控端的视频广播：用 MediaCodec 把 H.264 帧解码到 SurfaceView 上
 */
public class MediaPlayerActivity extends BaseActivity implements OnMediaPlayerListener, SurfaceHolder.Callback {

    private static final String TAG = "MediaPlayerActivity";
    private static final String MIME_TYPE = "video/avc";

    private Surface surface;
    private MediaCodec decoder;
    /**
     * Set by onVideoConfig and cleared by onPause; together with width and height above zero, it
     * gates startDecoder.
     */
    private boolean configured;
    private int width;
    private int height;
    // 解码器启动前收到的帧（从关键帧开始）
    private final List<byte[]> pendingFrames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_media_player);
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册后会立即收到视频参数和缓存的帧
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.setOnMediaPlayerListener(this);
        }
    }

    @Override
    protected void onPause() {
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.setOnMediaPlayerListener(null);
        }
        // The listener is detached first, then the decoder is released and the buffered data is
        // dropped, so after a resume nothing decodes until a new configuration arrives.
        releaseDecoder();
        configured = false;
        pendingFrames.clear();
        super.onPause();
    }

    @Override
    public void onVideoConfig(int width, int height, int rotation, List<byte[]> csd) {
        // A new configuration replaces any running decoder. The csd buffers are placed at the
        // front of pendingFrames so they reach the codec before any frame, and decoding starts at
        // once if the surface already exists.
        releaseDecoder();
        this.width = width;
        this.height = height;
        this.configured = true;
        pendingFrames.clear();
        if (csd != null) {
            pendingFrames.addAll(csd);
        }
        startDecoder();
    }

    @Override
    public void onVideoFrame(byte[] data) {
        // Frames are buffered only while a configuration is waiting for a surface. Before any
        // configuration, or when a surface exists but no decoder is running, the frame is dropped.
        if (decoder != null) {
            decode(data);
        } else if (configured && surface == null) {
            pendingFrames.add(data);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        startDecoder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The codec renders into this surface, so it is released first. configured stays set, so
        // frames buffer until the next surfaceCreated restarts decoding at the same size.
        releaseDecoder();
        surface = null;
    }

    private void startDecoder() {
        // Returns silently unless a surface and a positive size are present and no decoder runs
        // yet, so calling it from both surfaceCreated and onVideoConfig is harmless.
        if (decoder != null || surface == null || !configured || width <= 0 || height <= 0) {
            return;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            decoder = MediaCodec.createDecoderByType(MIME_TYPE);
            decoder.configure(format, surface, null, 0);
            decoder.start();
            Log.i(TAG, "解码器已启动 " + width + "x" + height);
        } catch (Exception e) {
            Log.e(TAG, "解码器启动失败", e);
            // After a failed start the decoder is null, so the replay loop exits at once and the
            // clear below discards the buffered frames.
            releaseDecoder();
        }
        // decode may release the decoder on an error, hence the null check on every iteration.
        for (byte[] frame : pendingFrames) {
            if (decoder == null) break;
            decode(frame);
        }
        pendingFrames.clear();
    }

    private void decode(byte[] data) {
        try {
            // Waits up to 10000 microseconds (10 ms) for an input slot; if none is free, the frame
            // is skipped.
            int inIndex = decoder.dequeueInputBuffer(10000);
            if (inIndex >= 0) {
                ByteBuffer buffer = decoder.getInputBuffer(inIndex);
                buffer.clear();
                buffer.put(data);
                // The timestamp is the monotonic clock in microseconds, for example 5 000 000 000
                // ns gives 5 000 000 µs.
                decoder.queueInputBuffer(inIndex, 0, data.length, System.nanoTime() / 1000, 0);
            } else {
                Log.w(TAG, "解码器忙，丢弃一帧");
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Drains every ready output without waiting and renders each one to the surface. Other
            // negative codes, such as a format change, loop again, and only INFO_TRY_AGAIN_LATER
            // ends the drain.
            while (true) {
                int outIndex = decoder.dequeueOutputBuffer(info, 0);
                if (outIndex >= 0) {
                    decoder.releaseOutputBuffer(outIndex, true);
                } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "解码失败", e);
            // Any codec error drops the decoder, and decoding resumes only when startDecoder runs
            // again.
            releaseDecoder();
        }
    }

    private void releaseDecoder() {
        if (decoder != null) {
            try {
                // stop can throw when the codec is in an error state; release still runs, and the
                // field is cleared so later calls see no decoder.
                decoder.stop();
            } catch (Exception e) {
                Log.e(TAG, "停止解码器失败", e);
            }
            decoder.release();
            decoder = null;
        }
    }
}
