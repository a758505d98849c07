/*
 * Runs the student side of live streaming. The remote side enables or disables the feature, and
 * once the user picks a source the handler asks for a slot and, if granted, streams the screen or
 * the camera. openLive records the source and sends MsgRequestLive. An ok MsgResponseLive then
 * calls openLiveSource, which branches to screen capture through a media projection or to the
 * camera activity. The liveStarted, requestMiracast and isCameraLive flags stop starts and stops
 * from repeating, and closeLive is the teardown used on disable, on offline and by callers. The
 * two nested stream classes turn encoder callbacks into start, frame and stop messages.
 */
package com.rentevio.smartclass.student.event;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.android.grafika.GlobalCamera;
import com.rentevio.ik.MiracastAnim;
import com.rentevio.media.ScreenRecorder;
import com.rentevio.meeting.msg.MsgLiveDisabled;
import com.rentevio.meeting.msg.MsgLiveEnabled;
import com.rentevio.meeting.msg.MsgMediaDataV;
import com.rentevio.meeting.msg.MsgMediaStart;
import com.rentevio.meeting.msg.MsgMediaStop;
import com.rentevio.meeting.msg.MsgRequestLive;
import com.rentevio.meeting.msg.MsgResponseLive;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.CameraLiveActivity;
import com.rentevio.smartclass.student.IRemoteControl;
import com.rentevio.smartclass.student.LiveSourcePicker;
import com.rentevio.smartclass.student.OnLiveStateListener;
import com.rentevio.smartclass.student.OnMediaProjectionPreparedListener;
import com.rentevio.smartclass.student.R;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

public class LiveEventHandler implements IEventHandler {

    private static final String TAG = "LiveEventHandler";
    private boolean liveEnabled; // 是否启用了直播
    private boolean liveStarted; // 是否已开始直播
    private boolean requestMiracast; // 是否已请求直播
    /**
     * Set by startCamera and cleared by stopCamera, so repeating a camera start or stop does
     * nothing.
     */
    private boolean isCameraLive;
    private boolean isShowDialog; // 是否显示了对话框
    /**
     * Chosen in openLive and read when the slot is granted. closeLive clears it, so a grant that
     * arrives after a close opens nothing.
     */
    private IRemoteControl.LiveSource source;
    private LiveEventHandler.ScreenStream screenStream;
    private LiveEventHandler.CameraStream cameraStream;
    private OnLiveStateListener liveStateListener;
    private MiracastTools miracastTools;

    @Override
    public void online(Context context) {
    }

    @Override
    public boolean onHandleMessage(final INetworkUtils netUtils, String srcIp, Msg msg) {
        if (msg instanceof MsgLiveEnabled) {
            final Context context = netUtils.getContext();
            final MsgLiveEnabled params = (MsgLiveEnabled) msg;
            // Flags and listener calls happen on the UI thread. With force set, the source picker
            // opens at once instead of waiting for the user.
            netUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "启用直播功能");
                    liveEnabled = true;
                    if (liveStateListener != null) {
                        liveStateListener.onLivePermissionChanged(true);
                    }
                    if (params.force) {
                        showLiveSourceDialog(context);
                    }
                }
            });
            return true;
        } else if (msg instanceof MsgLiveDisabled) {
            final Context context = netUtils.getContext();
            netUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Streaming is torn down and the picker closed before the flag drops, so the
                    // listener hears onLiveStoped before the permission change.
                    closeLive(context);
                    hideLiveSourceDialog(context);
                    Log.d(TAG, "禁用直播功能");
                    liveEnabled = false;
                    if (liveStateListener != null) {
                        liveStateListener.onLivePermissionChanged(false);
                    }
                }
            });
            return true;
        } else if (msg instanceof MsgResponseLive) {
            // A refused request only shows a short toast; liveStarted and source stay as they
            // were.
            if (((MsgResponseLive) msg).ok) {
                netUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openLiveSource();
                    }
                });
            } else {
                final Context context = netUtils.getContext();
                netUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "直播展台已被占满", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context) {
        // closeLive runs whatever the permission state. The listener hears of the permission loss
        // only when live was enabled, so a repeated offline call does not repeat that
        // notification.
        closeLive(context);
        if (liveEnabled) {
            liveEnabled = false;
            if (liveStateListener != null) {
                liveStateListener.onLivePermissionChanged(false);
            }
        }
    }

    public boolean isLiveEnabled() {
        return liveEnabled;
    }

    public boolean isLiveStarted() {
        return liveStarted;
    }

    private void openLiveSource() {
        IRemoteControl remoteControl = App.getRemoteControl();
        // Does nothing without a remote control or when no source is pending.
        if (remoteControl == null || source == null) {
            return;
        }
        if (source == IRemoteControl.LiveSource.Screen) {
            openScreenLive(remoteControl);
        } else if (source == IRemoteControl.LiveSource.Camera) {
            openCameraLive(remoteControl);
        } else {
            Log.e(LiveEventHandler.class.getSimpleName(), "不支持的直播源");
        }
    }

    private void openScreenLive(IRemoteControl remoteControl) {
        // The projection arrives through an asynchronous callback. This flag marks the request as
        // still wanted, so a projection delivered after stopMiracast has cleared it is ignored,
        // and liveStarted keeps a second delivery from starting a second stream.
        requestMiracast = true;
        remoteControl.requestMediaProjection(new OnMediaProjectionPreparedListener() {
            @Override
            public void onMediaProjectionPrepared(IRemoteControl netUtils, MediaProjection projection) {
                if (!liveStarted && requestMiracast) {
                    liveStarted = true;
                    stratMiracast(netUtils, projection);
                    if (liveStateListener != null) {
                        liveStateListener.onLiveStarted();
                    }
                }
            }
        });
    }

    private void openCameraLive(IRemoteControl remoteControl) {
        // A second grant while already live is ignored.
        if (!liveStarted) {
            startCamera(remoteControl);
            liveStarted = true;
            if (liveStateListener != null) {
                liveStateListener.onLiveStarted();
            }
        }
    }

    private void showLiveSourceDialog(Context context) {
        Intent intent = new Intent(context, LiveSourcePicker.class);
        // CLEAR_TOP brings an existing picker to the front instead of stacking another, and
        // NEW_TASK is needed when starting from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        // Remembered so that hideLiveSourceDialog only finishes the picker when this handler
        // opened it.
        isShowDialog = true;
    }

    private void hideLiveSourceDialog(Context context) {
        if (isShowDialog) {
            isShowDialog = false;
            LiveSourcePicker.finishActivity(context, LiveSourcePicker.class);
        }
    }

    /**
     * Only records the choice and asks the remote side for a live slot; streaming starts when the
     * MsgResponseLive reply is ok.
     */
    public void openLive(@NonNull IRemoteControl netUtils, @NonNull IRemoteControl.LiveSource source) {
        this.source = source;
        netUtils.sendMsgAsync(null, new MsgRequestLive());
    }

    /**
     * Both stop calls check their own state, so this can run when nothing is live. onLiveStoped
     * fires only if a live session had started.
     */
    public void closeLive(Context context) {
        stopMiracast(context);
        stopCamera(context);
        source = null;
        if (liveStarted) {
            liveStarted = false;
            if (liveStateListener != null) {
                liveStateListener.onLiveStoped();
            }
        }
    }

    public void setOnLiveStateListener(OnLiveStateListener listener) {
        this.liveStateListener = listener;
    }

    private void stratMiracast(@NonNull IRemoteControl netUtils, @NonNull MediaProjection projection) {
        // Guarded so a second call while streaming creates no second recorder or overlay. Starts
        // capture at up to 720p, shows the floating tools and enables the status bar until
        // stopMiracast undoes all three.
        if (screenStream == null) {
            screenStream = new LiveEventHandler.ScreenStream(netUtils);
            screenStream.start(projection, ScreenRecorder.VideoSize.MAX_720P);
            Toast.makeText(netUtils.getContext(), R.string.toast_miracast_started, Toast.LENGTH_SHORT).show();
            miracastTools = new MiracastTools(netUtils.getContext());
            miracastTools.show();
            CommonEventHandler.setStatusBarEnabled(true);
        }
    }

    private void stopMiracast(Context context) {
        // Cleared first so that a projection still in flight is discarded by openScreenLive's
        // callback.
        requestMiracast = false;
        if (screenStream != null) {
            screenStream.stop();
            screenStream = null;
            Toast.makeText(context, R.string.toast_miracast_stoped, Toast.LENGTH_SHORT).show();
            miracastTools.hide();
            miracastTools = null;
            CommonEventHandler.setStatusBarEnabled(false);
        }
    }

    private void startCamera(@NonNull IRemoteControl netUtils) {
        if (!isCameraLive) {
            isCameraLive = true;
            Context context = netUtils.getContext();
            Intent intent = new Intent(context, CameraLiveActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            // The camera activity is launched before the camera stream is created and started.
            cameraStream = new LiveEventHandler.CameraStream(netUtils);
            cameraStream.start();
        }
    }

    private void stopCamera(Context context) {
        if (isCameraLive) {
            isCameraLive = false;
            cameraStream.stop();
            cameraStream = null;
            CameraLiveActivity.finishActivity(context, CameraLiveActivity.class);
        }
    }

    /**
     * Feeds camera encoder output to the network: the format's width, height and frame rate go out
     * in MsgMediaStart, each encoded frame in a MsgMediaDataV, and a MsgMediaStop when the camera
     * stops.
     */
    private static final class CameraStream implements GlobalCamera.StreamListener {

        private final INetworkUtils networkUtils;
        private GlobalCamera globalCamera;
        private byte[] streamBuffer;

        CameraStream(@NonNull INetworkUtils networkUtils) {
            this.networkUtils = networkUtils;
        }

        void start() {
            globalCamera = new GlobalCamera(networkUtils.getContext(), this, null, true);
            globalCamera.start();
        }

        void stop() {
            globalCamera.stop();
            globalCamera = null;
        }

        @Override
        public void onStreamStarted(GlobalCamera camera, MediaFormat format) {
            MsgMediaStart msg = new MsgMediaStart();
            MsgMediaStart.VideoInfo video = new MsgMediaStart.VideoInfo();
            video.width = format.getInteger(MediaFormat.KEY_WIDTH);
            video.height = format.getInteger(MediaFormat.KEY_HEIGHT);
            video.frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            msg.video = video;
            networkUtils.sendMsgAsync(null, msg);
        }

        @Override
        public void onStreamData(GlobalCamera camera, byte[] buffer, int offset, int length, long presentationTimeUs, int flags) {
            MsgMediaDataV msg = new MsgMediaDataV();
            msg.keyFrame = GlobalCamera.isKeyFrame(flags);
            // The scratch buffer holds 4096 bytes beyond the payload for the header that
            // copyWithHeader writes. It is reused and only ever grows; for example, a 10000-byte
            // frame needs 14096 bytes.
            int size = length + 4096;
            if (streamBuffer == null || streamBuffer.length < size) {
                streamBuffer = new byte[size];
            }
            int frameLength = camera.copyWithHeader(buffer, offset, length, flags, streamBuffer);
            msg.setBuffer(streamBuffer, 0, frameLength);
            networkUtils.sendMsgAsync(null, msg);
        }

        @Override
        public void onStreamStoped(GlobalCamera camera) {
            networkUtils.sendMsgAsync(null, new MsgMediaStop());
        }
    }

    /**
     * Same message flow for screen capture through the shared ScreenRecorder singleton, plus a
     * MiracastAnim that runs while the stream is active.
     */
    private static final class ScreenStream implements ScreenRecorder.OnStreamListener {

        private final INetworkUtils networkUtils;
        private final MiracastAnim miracastAnim;
        private byte[] streamBuffer;

        ScreenStream(@NonNull INetworkUtils networkUtils) {
            this.networkUtils = networkUtils;
            this.miracastAnim = new MiracastAnim(networkUtils.getContext());
        }

        void start(MediaProjection projection, ScreenRecorder.VideoSize videoSize) {
            // The recorder is a singleton, so start and stop first check whether it is active for
            // this listener.
            if (!ScreenRecorder.getInstance().isActivated(this)) {
                ScreenRecorder.getInstance().setVideoSize(videoSize);
                ScreenRecorder.getInstance().start(networkUtils.getContext(), projection, this);
            }
        }

        void stop() {
            if (ScreenRecorder.getInstance().isActivated(this)) {
                ScreenRecorder.getInstance().stop(this, false);
            }
        }

        @Override
        public void onStreamStarted(ScreenRecorder recorder, MediaFormat format) {
            MsgMediaStart msg = new MsgMediaStart();
            MsgMediaStart.VideoInfo video = new MsgMediaStart.VideoInfo();
            // Size and frame rate come from the recorder rather than from the MediaFormat.
            video.width = recorder.getWidth();
            video.height = recorder.getHeight();
            video.frameRate = recorder.getFrameRate();
            msg.video = video;
            networkUtils.sendMsgAsync(null, msg);
            // The animation is started on the UI thread through a posted task rather than directly
            // in the callback.
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    miracastAnim.start();
                }
            });
        }

        @Override
        public void onStreamData(ScreenRecorder recorder, byte[] buffer, int offset, int length, long presentationTimeUs, int flags) {
            MsgMediaDataV msg = new MsgMediaDataV();
            msg.keyFrame = ScreenRecorder.isKeyFrame(flags);
            int size = length + 4096;
            if (streamBuffer == null || streamBuffer.length < size) {
                streamBuffer = new byte[size];
            }
            int frameLength = recorder.copyWithHeader(buffer, offset, length, flags, streamBuffer);
            msg.setBuffer(streamBuffer, 0, frameLength);
            networkUtils.sendMsgAsync(null, msg);
        }

        @Override
        public void onStreamStoped(ScreenRecorder recorder) {
            networkUtils.sendMsgAsync(null, new MsgMediaStop());
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    miracastAnim.stop();
                }
            });
        }
    }
}
