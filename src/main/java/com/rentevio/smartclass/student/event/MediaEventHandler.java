/*
 * Receives media start, video data and stop messages, moves each onto the UI thread, and keeps the
 * current stream's width, height, frame rate and a cache of frames since the latest key frame. A
 * start launches MediaPlayerActivity once per session and shows a floating MediaWindow. Each data
 * frame is cached and passed to the registered listener. A stop message or going offline resets
 * the parameters, drops the cache, finishes the activity and hides the window. A listener
 * registered mid-stream first gets the stored parameters and cached frames, then live frames.
 */
package com.rentevio.smartclass.student.event;

import android.content.Context;
import android.content.Intent;

import com.rentevio.meeting.msg.MsgMediaDataV;
import com.rentevio.meeting.msg.MsgMediaStart;
import com.rentevio.meeting.msg.MsgMediaStop;
import com.rentevio.smartclass.student.MediaPlayerActivity;
import com.rentevio.smartclass.student.OnMediaPlayerListener;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

import java.util.LinkedList;
import java.util.List;

/**
 * 和音视频播放相关的事件处理
 */
public class MediaEventHandler implements IEventHandler {

    private OnMediaPlayerListener mediaPlayerListener;

    /* ---------- 媒体参数 ---------- */
    private int width;
    private int height;
    private int frameRate;
    private boolean isPlaying = false;
    /**
     * Null means no session is active; non-null also marks that the player activity was launched.
     * A key frame clears it, so it holds frames from the most recent key frame onward.
     */
    private List<byte[]> cacheFrames;// 缓存视频帧

    /**
     * Created on the first start of a session and discarded on stop, so each session gets a fresh
     * floating window.
     */
    private MediaWindow window;//播放浮窗

    @Override
    public void online(Context context) {

    }

    @Override
    public boolean onHandleMessage(final INetworkUtils networkUtils, String srcIp, Msg msg) {
        if (msg instanceof MsgMediaStart) {
            final MsgMediaStart params = (MsgMediaStart) msg;
            // Each branch posts its work to the UI thread, so the fields are only read and written
            // there; starting activities and adding windows also happen on that thread.
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A start message without video info is still consumed (returns true) but
                    // changes no state.
                    if (params.video != null) {
                        MsgMediaStart.VideoInfo video = params.video;
                        notifyMediaStart(networkUtils.getContext(), video.width, video.height, video.frameRate);
                    }
                }
            });
            return true;
        } else if (msg instanceof MsgMediaDataV) {
            final MsgMediaDataV params = (MsgMediaDataV) msg;
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyMediaData(params.data, params.keyFrame);
                }
            });
            return true;
        } else if (msg instanceof MsgMediaStop) {
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyMediaStop(networkUtils.getContext());
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context) {
        notifyMediaStop(context);
    }

    /**
     * 临时关闭媒体播放器
     */
    public void leaveMediaPlayer(Context context) {
        // Does nothing outside a session; enterMediaPlayer mirrors this guard.
        if (isPlaying) {
            MediaPlayerActivity.finishActivity(context, MediaPlayerActivity.class);
        }
    }

    /**
     * 重新打开媒体播放器
     */
    public void enterMediaPlayer(Context context) {
        if (isPlaying) {
            Intent intent = new Intent(context, MediaPlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }


    public void setOnMediaPlayerListener(OnMediaPlayerListener l) {
        // Setting the same listener again is a no-op, so cached frames are not replayed twice;
        // passing null just detaches.
        if (mediaPlayerListener != l) {
            mediaPlayerListener = l;
            if (cacheFrames != null && mediaPlayerListener != null) {
                // Replay lets a late listener, such as a freshly opened player, start from the
                // latest key frame instead of waiting for the next one.
                mediaPlayerListener.onVideoConfig(width, height, frameRate, cacheFrames);
            }
        }
    }

    /***
     * 收到视频(语音)播放事件
     */
    private void notifyMediaStart(Context context, int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        isPlaying = true;
        // A repeated start during a session only updates the parameters; the activity is not
        // relaunched because the cache already exists.
        if (cacheFrames == null) {
            cacheFrames = new LinkedList<>();
            Intent intent = new Intent(context, MediaPlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
        if (window == null) {
            window = new MediaWindow(context);
            window.show();
        }
    }


    /***
     * 收到视频(语音)媒体数据事件
     *
     * @param data       数据包
     * @param isKeyFrame 是否是关键帧
     */
    private void notifyMediaData(byte[] data, boolean isKeyFrame) {
        // Frames that arrive before a start or after a stop are dropped, since the cache is null
        // then.
        if (cacheFrames != null) {
            if (isKeyFrame) {
                // Example: frames K1, P1, P2, K2 leave the cache holding only [K2] after K2 is
                // added.
                cacheFrames.clear();
            }
            cacheFrames.add(data);
            if (mediaPlayerListener != null) {
                mediaPlayerListener.onVideoFrame(data);
            }
        }
    }

    /***
     * 收到视频(语音)结束事件
     */
    private void notifyMediaStop(Context context) {
        // When not playing, nothing is reset, but the window is still hidden below.
        if (isPlaying) {
            width = 0;
            height = 0;
            frameRate = 0;
            isPlaying = false;
            if (cacheFrames != null) {
                cacheFrames.clear();
                cacheFrames = null;
                // The activity is finished only if the cache existed, meaning a start actually
                // launched it.
                MediaPlayerActivity.finishActivity(context, MediaPlayerActivity.class);
            }
        }
        if (window != null) {
            window.hide();
            window = null;
        }
    }
}
