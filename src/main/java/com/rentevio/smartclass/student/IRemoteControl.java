/*
 * Contract the student screens use to reach the classroom connection. It covers live screen or
 * camera streaming with its media projection, server and meeting identity, and the user's name and
 * photo. It also covers listeners for client, share, player, live and roster state, and shared
 * files and download tasks. Finally, it exposes the remote device's FTP and HTTP servers that file
 * browsing relies on.
 */
package com.rentevio.smartclass.student;

import android.media.projection.MediaProjection;

import com.rentevio.core.system.ISystemControl;
import com.rentevio.smartclass.fss.FileShareEventHander;
import com.rentevio.smartclass.student.file.FileItem;
import com.rentevio.smartclass.student.utils.FileTask;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg2;

import java.io.File;
import java.util.Collection;

public interface IRemoteControl extends INetworkUtils {
    /**
     * Chooses what openLive streams.
     */
    enum LiveSource {Screen, Camera}

    MediaProjection getMediaProjection();

    void setupMediaProjection(MediaProjection mediaProjection);

    void requestMediaProjection(OnMediaProjectionPreparedListener listener);

    void openLive(LiveSource source);

    void closeLive();

    boolean isLiveStarted();

    boolean isLiveEnabled();

    String getServerDeviceId();

    String getServerIp();

    void setUserName(String userName);

    String getUserName();

    void setUserPhoto(File photo);

    String getUserPhoto();

    void enterMediaPlayer();

    void leaveMediaPlayer();

    FileShareEventHander getFss();

    void changeRoster(String userId);

    ISystemControl getSystemControl();

    FileItem[] getSharedFiles();

    boolean isOnline();

    /**
     * Takes the server address to connect to; isOnline reports the result.
     */
    void connect(String ip);

    void disconnect();

    String getClientDeviceId();

    String getCallServerHost();

    String getMeetingRoomId();

    String getMeetingRoomName();

    String getMeetingDescription();

    void addOnClientStateListener(OnClientStateListener listener);

    void removeOnClientStateListener(OnClientStateListener listener);

    void setOnShareStateListener(OnShareStateListener fileShareHandler);

    void setOnMediaPlayerListener(OnMediaPlayerListener mediaPlayerHandler);

    void setOnLiveStateListener(OnLiveStateListener liveStateHandler);

    void setOnRosterStateListener(OnRosterStateListener rosterStateHandler);

    // 名单状态是否激活
    boolean isRosterActivated();

    /**
     * Read by the download dialog, which sorts its own copy.
     */
    Collection<FileTask> getDownloadFiles();

    void sendMsgAsync(Msg2 msg);

    void downloadAndOpen(String url);

    void downloadAndOpen(FileItem file);

    /**
     * FileBrowser configures its FTP browser with both servers and maps ftp paths onto the HTTP
     * one when opening files.
     */
    String getRemoteDeviceFtpServer();

    String getRemoteDeviceHttpServer();

    String[] getRealUrls(String... urls);
}
