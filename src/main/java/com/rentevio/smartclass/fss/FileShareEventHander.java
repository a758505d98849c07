/*
 * Implements the client side of a file-sharing protocol: it maps wire message names to message
 * classes, receives peer messages on the network side, and hands each one to a UI-thread handler.
 * Uploads follow this sequence: a file-verify request, then a file-verify-ack reply, then a
 * file-start, then alternating file-ack and file-data messages until a file-close. Downloads and
 * pushes from the peer run the same sequence in the receiving direction, with files written under
 * one private root directory. All transfers are tracked as FileSession entries in one list, looked
 * up by session id. The entries' cache field holds a different path at each stage of a transfer.
 */
package com.rentevio.smartclass.fss;

import android.content.Context;
import android.support.annotation.NonNull;

import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.IRemoteControl;
import com.zenlatec.net.msg.DataFlow;
import com.zenlatec.net.msg.Msg;
import com.zenlatec.net.msg.Msg2;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class FileShareEventHander extends EventHandler {
    /**
     * Root for every received file, and the directory that onVerifyFile searches for an existing
     * copy; onFileStart refuses any target path that resolves outside it.
     */
    private static final File FILES_DIR = new File(App.getAppFilesDir(), "Files");

    /* 注册消息 */
    static {
        // Each wire name is paired with the message class that onHandleMessage tests for with
        // instanceof. The block runs once, when the class is loaded.
        Msg2.register("file-list", MsgList.class);
        Msg2.register("file-req-sync", MsgRequestSync.class);
        Msg2.register("file-req-append", MsgRequestAppend.class);
        Msg2.register("file-rsp-append", MsgResponseAppend.class);
        Msg2.register("file-req-remove", MsgRequestRemove.class);
        Msg2.register("file-rsp-remove", MsgResponseRemove.class);
        Msg2.register("file-req-open", MsgRequestOpen.class);
        Msg2.register("file-rsp-open", MsgResponseOpen.class);
        Msg2.register("file-req-get", MsgRequestGet.class);
        Msg2.register("file-rsp-get", MsgResponseGet.class);
        Msg2.register("file-verify", MsgVerifyFile.class);
        Msg2.register("file-verify-ack", MsgVerifyResult.class);
        Msg2.register("file-start", MsgFileStart.class);
        Msg2.register("file-data", MsgFileData.class);
        Msg2.register("file-close", MsgFileStop.class);
        Msg2.register("file-ack", MsgFileAck.class);
    }

    public static File getCacheDirectory() {
        return FILES_DIR;
    }

    /**
     * Entries are added by removeFile, getFile, requestVerifyFile and onFileStart. Nothing in this
     * class removes a single entry; offline empties the whole list.
     */
    private final List<FileSession> sessions = new ArrayList<>();

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. An
     * IOException while resolving counts as outside, so the path is refused.
     */
    private static boolean isInsideFilesDir(String path) {
        try {
            String base = FILES_DIR.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended to the base so a sibling such as "/x/Files2/a" does not
            // pass a plain prefix test against "/x/Files". For example, "/x/Files/../y" resolves
            // to "/x/y" and fails the test. The base directory itself also fails, because it lacks
            // the trailing separator.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Linear scan that returns the first entry with this id, or null when none matches; if ids
     * were duplicated, later entries would never be found.
     */
    private FileSession findSession(long session) {
        for (FileSession fs : sessions) {
            if (fs.getSession() == session) {
                return fs;
            }
        }
        return null;
    }

    /**
     * Returns true for every message class it recognises, and false otherwise so the message can
     * be left to other handlers. Most branches copy the message into a final local and run the
     * real work through runOnUiThread, so the handler bodies below execute there rather than on
     * the calling thread.
     */
    @Override
    public boolean onHandleMessage(@NonNull Context context, @NonNull IRemoteControl remoteControl, @NonNull Msg msg) {
        if (msg instanceof MsgList) {
            final MsgList args = (MsgList) msg;
            final FileInfo root = args.files;
            final FileInfo[] files = root.getChildren();
            // The download base combines the server IP with the fixed port 19090 and is later
            // handed to each top-level FileInfo in notifyUpdateFiles.
            final String httpServer = "http://" + remoteControl.getServerIp() + ":19090";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyUpdateFiles(httpServer, files);
                }
            });
            return true;
        }
        if (msg instanceof MsgResponseAppend) {
            final MsgResponseAppend args = (MsgResponseAppend) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAppendResult(args.session, args.error, args.errorMessage);
                }
            });
            return true;
        }
        if (msg instanceof MsgResponseRemove) {
            final MsgResponseRemove args = (MsgResponseRemove) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyRemoveResult(args.session, args.error, args.errorMessage);
                }
            });
            return true;
        }
        if (msg instanceof MsgVerifyFile) {// 远程设备请求验证本机是否已有该文件
            final MsgVerifyFile args = (MsgVerifyFile) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The source of the incoming data flow becomes the clientId, so the verify
                    // reply is addressed back to the device that asked.
                    onVerifyFile(args.session, args.fileSize, args.fileName, args.quickMd5, args.getDataFlow().getSource());
                }
            });
            return true;
        }
        if (msg instanceof MsgResponseGet) {
            final MsgResponseGet args = (MsgResponseGet) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyGetFileResult(args.session, args.filePath, args.error, args.errorCode, args.errorMessage);
                }
            });
            return true;
        }
        if (msg instanceof MsgFileStart) {// 远程设备发来的数据
            final MsgFileStart args = (MsgFileStart) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A missing dir is replaced with an empty string; onFileStart then places the
                    // file directly in FILES_DIR unless the session's cache names a subdirectory.
                    onFileStart(args.session, args.fileSize, args.fileName, args.dir != null ? args.dir : "", args.getDataFlow().getSource());
                }
            });
            return true;
        }
        if (msg instanceof MsgFileData) {// 远程设备发来的数据
            final MsgFileData args = (MsgFileData) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFileData(args.session, args.data, args.getDataFlow().getSource());
                }
            });
            return true;
        }
        if (msg instanceof MsgFileStop) {// 远程设备发来的数据
            final MsgFileStop args = (MsgFileStop) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFileStop(args.session);
                }
            });
            return true;
        }
        // This side only logs a get request and returns true, so the message is consumed without
        // any reply.
        if (msg instanceof MsgRequestGet) {// 客户端不支持的消息
            Util.printError("客户端不支持的消息：file-req-get");
            return true;
        }
        if (msg instanceof MsgVerifyResult) { // 远程设备回调的消息
            final MsgVerifyResult args = (MsgVerifyResult) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onVerifyResult(args.session, args.filePath, args.error, args.errorCode, args.errorMessage);
                }
            });
            return true;
        }
        if (msg instanceof MsgFileAck) { // 远程设备发送过来的消息
            final MsgFileAck args = (MsgFileAck) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFileAck(args.session, args.filePath, args.error, args.errorCode, args.errorMessage);
                }
            });
            return true;
        }
        if (msg instanceof MsgRequestOpen) {
            final MsgRequestOpen args = (MsgRequestOpen) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // String.valueOf turns a null path into text, so the non-null parameter
                    // contract of onOpenFile holds.
                    onOpenFile(args.session, String.valueOf(args.filePath), args.getDataFlow().getSource());
                }
            });
            return true;
        }
        // Unrecognised message classes fall through to here.
        return false;
    }

    /**
     * Stops every running task and then drops all sessions. The state callbacks of pending
     * sessions receive neither onSuccess nor onFail.
     */
    @Override
    public void offline(@NonNull Context context) {
        super.offline(context);

        for (FileSession fs : sessions) {
            if (fs.task != null) {
                fs.task.stop();
                fs.task = null;
                Util.printInfo("强制删除任务，session=" + fs.getSession());
            }
        }
        sessions.clear();
    }

    /**
     * Receives the rebuilt file tree from notifyUpdateFiles; it may be null, in which case the
     * list is built and discarded.
     */
    private OnFileShareListener fileShareListener;

    public void setOnFileShareListener(OnFileShareListener l) {
        fileShareListener = l;
    }

    /**
     * The result arrives later as a file-list message, which reaches the listener through
     * notifyUpdateFiles.
     */
    public void listFilesAsync() {
        requestSyncFiles();
    }

    /**
     * @param info  要删除的文件或目录
     * @param state 删除结果监听，可为null
     */
    public void removeFile(@NonNull FileInfo info, AbsFileOperationState state) {
        // The session is registered before the request goes out so that notifyRemoveResult can
        // find its state when the response arrives. Without a remote control nothing is sent and
        // the state is never called.
        IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl != null) {
            FileSession fs = FileSession.create(createDataFlow(), state);

            sessions.add(fs);

            MsgRequestRemove msg = new MsgRequestRemove();
            msg.setDataFlow(createDataFlow());
            msg.session = fs.getSession();
            msg.linkPath = info.getRelativePath();

            remoteControl.sendMsgAsync(msg);
        }
    }

    /**
     * Acts only on a session that has both cache and dstDir set. dstDir is set only in
     * requestVerifyFile, so only upload sessions qualify. cache by then holds the peer's path,
     * either from onVerifyResult or from a file-ack. The reply only reaches notifyAppendResult,
     * which logs it.
     */
    public void share(long session) {
        FileSession fs = findSession(session);
        if (fs != null && fs.cache != null && fs.dstDir != null) {
            IRemoteControl remoteControl = getRemoteControl();
            if (remoteControl != null) {
                final MsgRequestAppend msg = new MsgRequestAppend();
                msg.setDataFlow(createDataFlow());
                msg.filePath = fs.cache;
                msg.linkPath = fs.dstDir;
                msg.session = session;

                remoteControl.sendMsgAsync(msg);
            }
        }
    }

    /**
     * 客户端设备主动上传文件
     *
     * @param srcFile  要上传的文件
     * @param dstDir   存放的目标目录
     * @param state    上传结果监听
     * @param deviceId 上传到哪个设备
     */
    public void uploadFile(@NonNull File srcFile, @NonNull String dstDir, AbsFileOperationState state, @NonNull String deviceId) {
        // Addresses the data flow to the given device, and always keeps the source file's own name
        // on the peer.
        IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl != null) {
            DataFlow dataFlow = createDataFlow(deviceId);// 构造数据包
            String dstName = srcFile.getName();// 服务器保存的文件名字

            requestVerifyFile(remoteControl, dataFlow, srcFile, dstDir, dstName, state);
        }
    }

    /**
     * A null or empty dstName falls back to the source name, so uploading "/sdcard/a.pdf" with
     * dstName "" saves it as "a.pdf".
     */
    public void uploadFile(@NonNull File srcFile, @NonNull String dstDir, String dstName, AbsFileOperationState state) {
        if (dstName == null || dstName.length() == 0) {
            dstName = srcFile.getName();// 服务器保存的文件名字
        }

        IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl != null) {

            DataFlow dataFlow = createDataFlow();// 构造数据包

            requestVerifyFile(remoteControl, dataFlow, srcFile, dstDir, dstName, state);
        }
    }

    /**
     * Directories are refused with only a log line, and the state is not called.
     */
    public void getFile(@NonNull FileInfo file, @NonNull AbsFileOperationState state) {
        if (file.isDirectory()) {
            Util.printError("不支持下载目录，请自行实现");
            return;
        }

        IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl != null) {
            Util.printInfo("从服务器获取文件：" + file.getAbsolutePath());
            FileSession fs = FileSession.create(createDataFlow(), state);

            sessions.add(fs);

            MsgRequestGet msg = new MsgRequestGet();
            // The request travels on the flow stored in the new session, rather than on a second
            // createDataFlow() as in removeFile.
            msg.setDataFlow(fs.getPeer());
            msg.session = fs.getSession();
            msg.filePath = file.getAbsolutePath();
            msg.dir = null;

            // 临时保存文件的路径计算
            final String fileRelativePath = file.getRelativePath();
            // The parent of the relative path is parked in cache. When the peer later sends
            // file-start for this session id, onFileStart uses it as the subdirectory under
            // FILES_DIR. notifyGetFileResult overwrites cache with the remote path when the
            // response arrives.
            final String fileRelativeDir = Util.getParentPath(fileRelativePath);
            fs.cache = fileRelativeDir;

            remoteControl.sendMsgAsync(msg);
        }
    }

    /**
     * 取消任务
     *
     * @param session 任务ID
     */
    public void cancel(long session) {
        // Only flags the session. The transfer actually ends at the next file-data, which this
        // side answers with USER_CANCELLED, or at the next file-ack, where the sender stops and
        // sends file-close. An unknown id is ignored.
        FileSession fs = findSession(session);
        if (fs != null) {
            fs.cancel();// 已取消，设置状态就行了
        }
    }

    // 向对端请求验证文件
    private void requestVerifyFile(@NonNull IRemoteControl remoteControl, @NonNull DataFlow dataFlow,
                                   @NonNull File srcFile, @NonNull String dstDir, @NonNull String dstName,
                                   @NonNull AbsFileOperationState state) {
        // A null quick MD5 is treated as a missing source file. No session is created and the
        // state is not notified.
        final String md5 = Util.getQuickMd5(srcFile);
        if (md5 != null) {
            final FileSession session = FileSession.create(dataFlow, state);
            session.dstDir = dstDir;
            session.dstName = dstName;
            // onVerifyResult later reads dstDir, dstName and this absolute source path back from
            // the session to start the sender.
            session.cache = srcFile.getAbsolutePath();

            sessions.add(session);

            MsgVerifyFile msg = new MsgVerifyFile();
            msg.setDataFlow(dataFlow);
            msg.session = session.getSession();
            msg.fileName = srcFile.getName();
            msg.fileSize = srcFile.length();
            msg.quickMd5 = md5;

            remoteControl.sendMsgAsync(msg);
        } else {
            Util.printError("文件不存在：" + srcFile.getAbsolutePath());
        }
    }

    /**
     * Fire-and-forget; the reply arrives as a file-list message.
     */
    private void requestSyncFiles() {
        IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl != null) {
            MsgRequestSync msg = new MsgRequestSync();
            msg.setDataFlow(createDataFlow());

            remoteControl.sendMsgAsync(msg);
        }
    }

    /**
     * Wraps the top-level entries in a synthetic "ROOT" directory and relinks each entry to it
     * together with the server base. A null array still yields a root that is passed to the
     * listener.
     */
    private void notifyUpdateFiles(String serverRoot, FileInfo[] files) {
        final FileInfo root = FileInfo.obtainDirectory(File.separator, "ROOT", files);
        if (files != null) {
            for (FileInfo file : files)
                file.updateChildrenParent(root, serverRoot);
        }

        if (fileShareListener != null) {
            fileShareListener.onSharedFilesList(root);
        }
    }

    /**
     * Only logs the result; no session is looked up and no state callback runs.
     */
    private void notifyAppendResult(long session, boolean error, String errorMessage) {
        if (error) {
            Util.printError("添加文件失败，session=" + session + ", errorMessage=" + errorMessage);
        } else {
            Util.printInfo("添加文件成功，session=" + session);
        }
    }

    /**
     * Any failure is reported to the state as NOT_ALLOWED, whatever the peer's message said.
     * Success passes a null result.
     */
    private void notifyRemoveResult(long session, boolean error, String errorMessage) {
        if (error) {
            Util.printError("删除文件失败，session=" + session + ", errorMessage=" + errorMessage);

            FileSession fs = findSession(session);
            if (fs != null && fs.state != null) {
                fs.state.onFail(this, ErrorCode.NOT_ALLOWED);
            }
        } else {
            Util.printInfo("删除文件成功，session=" + session);

            FileSession fs = findSession(session);
            if (fs != null && fs.state != null) {
                fs.state.onSuccess(this, null);
            }
        }
    }

    /**
     * Runs when this device is the receiver of an upload. The error flag is inverted in meaning
     * here: true with FILE_EXISTED and the local path tells the sender a matching copy exists and
     * the transfer can be skipped. False tells the sender to start sending the file.
     */
    private void onVerifyFile(long session, long fileSize, @NonNull String fileName, @NonNull String quickMd5, @NonNull String clientId) {
        IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl != null) {
            // 查找文件
            final File file = Util.queryFileFrom(FILES_DIR, fileName, quickMd5, fileSize);

            MsgVerifyResult msg = new MsgVerifyResult();
            msg.setDataFlow(createDataFlow(clientId));
            msg.session = session;
            msg.fileSize = fileSize;
            msg.fileName = fileName;
            msg.quickMd5 = quickMd5;

            if (file != null) {
                msg.filePath = file.getAbsolutePath();
                msg.error = true;
                msg.errorCode = ErrorCode.FILE_EXISTED;
                Util.printInfo("查找到匹配文件：" + msg.filePath);
                remoteControl.sendMsgAsync(msg);
            } else {
                msg.error = false;
                Util.printInfo("没有查找到文件：" + fileName);
                remoteControl.sendMsgAsync(msg);
            }
        }
    }

    /**
     * Failure passes the peer's own error code to the state. A success without a path is
     * downgraded to INTERNAL_ERROR. On success the remote path replaces the subdirectory that
     * getFile parked in cache.
     */
    private void notifyGetFileResult(long session, String filePath, boolean error, int errorCode, String errorMessage) {
        FileSession fs = findSession(session);
        if (fs != null) {
            if (error) {
                Util.printError("获取文件出错：errorMessage=" + errorMessage);
                if (fs.state != null) {
                    fs.state.onFail(this, errorCode);
                }
            } else if (filePath == null) {
                Util.printError("服务器内部错误，返回的filePath==null");
                if (fs.state != null) {
                    fs.state.onFail(this, ErrorCode.INTERNAL_ERROR);
                }
            } else {
                Util.printInfo("获取文件成功：file=" + filePath);

                // 临时变量保存远程服务器上文件单路径
                fs.cache = filePath;

                if (fs.state != null) {
                    fs.state.onSuccess(this, filePath);
                }
            }
        } else {
            Util.printError("无效的会话：notifyGetFileResult(session=" + session + ")");
        }
    }

    /**
     * Handles file-start in five steps: refuse a duplicate, choose the directory, build the target
     * path, confine it to FILES_DIR, and start a FileReceiver. The step also sends exactly one
     * ack, which carries either the error or the final local path.
     */
    private void onFileStart(long session, long fileSize, @NonNull String fileName, @NonNull String dir, @NonNull String clientId) {
        IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl == null) return;

        FileSession fs = findSession(session);
        // A second file-start on a session that already has a running task is refused, and the running
        // task is left alone.
        if (fs != null && fs.task != null) {
            String errorMessage = String.format("内部错误，文件任务已存在[session=%s]", String.valueOf(session));

            MsgFileAck msg = new MsgFileAck();
            msg.setDataFlow(createDataFlow(clientId));
            msg.session = session;
            msg.error = true;
            msg.errorCode = ErrorCode.UNKNOWN_ERROR;
            msg.errorMessage = errorMessage;
            remoteControl.sendMsgAsync(msg);

            Util.printError(errorMessage);

            return;
        }

        // A cache set by getFile overrides the dir sent by the peer, so a download lands in the
        // subdirectory that mirrors its remote location.
        if (fs != null && fs.cache != null) {
            dir = fs.cache;
            Util.printInfo("接收文件的目录：" + dir);
        }

        // Path building example: with FILES_DIR "/f/Files", dir "docs" and fileName "a.pdf", the
        // path becomes "/f/Files/docs/a.pdf". With dir "" the path first becomes "/f/Files/" and
        // then "/f/Files/a.pdf", with no doubled separator.
        String filePath = FILES_DIR.getAbsolutePath();
        if (dir.startsWith(File.separator)) {
            filePath += dir;
        } else {
            filePath += File.separator + dir;
        }

        if (filePath.endsWith(File.separator)) {
            filePath += fileName;
        } else {
            filePath += (File.separator + fileName);
        }

        // The check runs on the joined path, so ".." in either the dir or the fileName is caught
        // after canonical resolution.
        if (!isInsideFilesDir(filePath)) {
            String errorMessage = "无效的文件路径：" + filePath;

            MsgFileAck msg = new MsgFileAck();
            msg.setDataFlow(createDataFlow(clientId));
            msg.session = session;
            msg.error = true;
            msg.errorCode = ErrorCode.INTERNAL_ERROR;
            msg.errorMessage = errorMessage;
            remoteControl.sendMsgAsync(msg);

            Util.printError(errorMessage);

            return;
        }

        if (fs != null) {
            Util.printInfo("开始接收文件：session=" + fs.getSession() + ", file=" + filePath);

            fs.task = new FileReceiver(fs, filePath, fileSize);
            fs.task.start();
        } else {
            // An unknown id means the peer started the transfer itself. A session is created under
            // the peer's id with a null state, addressed back to clientId, so the following
            // file-data messages can find it.
            fs = new FileSession(session, createDataFlow(clientId), null);
            sessions.add(fs);// 添加到会话列表中，以便接收数据时能获取到会话对象

            Util.printInfo("开始接收文件：session=" + fs.getSession() + ", file=" + filePath);

            fs.task = new FileReceiver(fs, filePath, fileSize);

            fs.task.start();
        }

        MsgFileAck msg = new MsgFileAck();
        msg.setDataFlow(fs.getPeer());
        msg.session = fs.getSession();

        // A receiver that failed to open is reported with its own error code, but fs.task stays
        // set. A successful ack carries the local path, which the sender's onFileAck stores as
        // cache.
        if (fs.task.hasError()) {
            msg.error = true;
            msg.errorCode = fs.task.getError();
            msg.errorMessage = "文件打开失败";
        } else {
            msg.error = false;
            msg.errorCode = ErrorCode.NONE_ERROR;
            msg.filePath = filePath;
        }
        remoteControl.sendMsgAsync(msg);
    }

    /**
     * Every chunk is answered with exactly one ack. When the session is cancelled the chunk is not
     * written. The task is not stopped here; the sender answers an error ack with file-close,
     * which reaches onFileStop.
     */
    private void onFileData(long session, @NonNull byte[] data, @NonNull String clientId) {
        IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl == null) return;

        FileSession fs = findSession(session);
        if (fs != null && fs.task != null) {
            MsgFileAck msg = new MsgFileAck();
            msg.setDataFlow(fs.getPeer());
            msg.session = fs.getSession();

            if (fs.isCancelled()) {
                Util.printInfo("用户主动请求取消任务：session=" + session);
                msg.error = true;
                msg.errorCode = ErrorCode.USER_CANCELLED;
                msg.errorMessage = "用户主动请求取消任务";
            } else if (fs.task.nextStep(ByteBuffer.wrap(data))) {
                msg.error = false;
                msg.errorCode = ErrorCode.NONE_ERROR;
                msg.errorMessage = null;
            } else {
                msg.error = true;
                msg.errorCode = ErrorCode.WRITE_FILE_FAILED;
                msg.errorMessage = "写入数据失败";
            }
            remoteControl.sendMsgAsync(msg);
        } else {
            // Without a session there is no stored flow, so the error reply is addressed to
            // clientId directly.
            String errorMessage;
            if (fs == null) {
                errorMessage = "无效的会话：session=" + session;
            } else {
                errorMessage = "任务已停止：session=" + session;
            }

            Util.printError(errorMessage);

            MsgFileAck msg = new MsgFileAck();
            msg.setDataFlow(createDataFlow(clientId));
            msg.session = session;
            msg.error = true;
            msg.errorCode = ErrorCode.INTERNAL_ERROR;
            msg.errorMessage = errorMessage;
            remoteControl.sendMsgAsync(msg);
        }
    }

    /**
     * Stops the receiver and clears the task while keeping the session. A repeated or unknown stop
     * does nothing.
     */
    private void onFileStop(long session) {
        FileSession fs = findSession(session);
        if (fs != null && fs.task != null) {
            fs.task.stop();
            fs.task = null;
            Util.printInfo("结束接收文件：session=" + fs.getSession());
        }
    }

    // 处理对端返回的文件验证结果
    private void onVerifyResult(long session, String remoteFilePath, boolean error, int errorCode, String errorMessage) {
        IRemoteControl remoteControl = getRemoteControl();

        if (remoteControl == null) return;

        if (!error) {// true代表存在文件
            Util.printInfo("客户端设备没有找到文件：session=" + session);

            FileSession fs = findSession(session);
            // A session that already has a task cannot start a second sender; that case falls to
            // the INTERNAL_ERROR branch below.
            if (fs != null && fs.task == null) {

                final String srcFile = fs.cache;
                final String dstDir = fs.dstDir;
                final String dstName = fs.dstName;
                // Clearing cache here means success in onFileAck requires the receiver to send
                // back its path in a later ack.
                fs.cache = null;

                if (srcFile == null || dstDir == null || dstName == null) {
                    Util.printError("内部错误，解析数据出错，session=" + fs.getSession());
                    if (fs.state != null) {
                        fs.state.onFail(this, ErrorCode.INTERNAL_ERROR);
                    }
                } else {
                    Util.printInfo("开始发送文件：session=" + fs.getSession() + ", file=" + srcFile + ", dstDir=" + dstDir);

                    final File file = new File(srcFile);
                    fs.task = new FileSender(fs, file);
                    fs.task.start();

                    // A sender that fails to start is stopped and discarded with only a log line;
                    // the state is not notified and no file-start is sent.
                    if (fs.task.hasError()) {
                        fs.task.stop();
                        fs.task = null;

                        Util.printError("启动任务失败：session=" + fs.getSession());
                    } else {
                        MsgFileStart msg = new MsgFileStart();
                        msg.setDataFlow(fs.getPeer());
                        msg.session = fs.getSession();
                        msg.fileSize = file.length();
                        // The peer saves the file under dstName inside dstDir, not under the
                        // source file's own name.
                        msg.fileName = dstName;
                        msg.dir = dstDir;
                        remoteControl.sendMsgAsync(msg);
                    }
                }
            } else if (fs != null) {
                Util.printError("内部状态错误，发送任务已存在：session=" + session);
                if (fs.state != null) {
                    fs.state.onFail(this, ErrorCode.INTERNAL_ERROR);
                }
            } else {
                Util.printError("无效的会话：session=" + session);
            }
        } else if (remoteFilePath != null) {
            Util.printInfo("从客户端设备查找到文件：errorMessage=" + errorMessage);
            Util.printInfo("文件位置：" + remoteFilePath);

            // 客户端查找到文件
            FileSession fs = findSession(session);

            if (fs != null) {
                fs.cache = remoteFilePath;

                if (fs.state != null) {
                    fs.state.onSuccess(this, remoteFilePath);
                }
            } else {
                Util.printError("无效的会话：session=" + session);
            }
        } else {
            // An error without a path is only logged, and the session's state is never called.
            Util.printInfo("从客户端设备查找到文件：errorMessage=" + errorMessage);
            Util.printError("内部错误，客户端没有返回文件路径：errorCode=" + errorCode);
        }
    }

    // 发送端处理接收端的确认消息，继续发送下一段数据或结束任务
    private void onFileAck(long session, String remoteFilePath, boolean error, int errorCode, String errorMessage) {
        IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl == null) return;

        FileSession fs = findSession(session);
        if (fs != null) {
            if (fs.task != null) {
                // 更新远程路径
                if (remoteFilePath != null) {
                    fs.cache = remoteFilePath;
                }

                // A single 131072-byte buffer is allocated per task on the first ack and reused
                // through the task's temp data. clear() resets the position to 0 and the limit to
                // the capacity before nextStep fills it again.
                Object tmp = fs.task.getTempData();
                ByteBuffer buffer;
                if (tmp != null) {
                    buffer = (ByteBuffer) tmp;
                    ((Buffer) buffer).clear();
                } else {
                    buffer = ByteBuffer.allocate(131072);
                    ((Buffer) buffer).clear();
                    fs.task.setTempData(buffer);
                }

                // Short-circuit evaluation keeps nextStep from reading more data once the peer has
                // reported an error or the user has cancelled. The bytes between the buffer's
                // position and limit, as nextStep leaves them, are sent without copying the array.
                if (!error && !fs.isCancelled() && fs.task.nextStep(buffer)) {
                    MsgFileData msg = new MsgFileData();
                    msg.setDataFlow(fs.getPeer());
                    msg.session = fs.getSession();
                    msg.setBuffer(buffer.array(), buffer.position(), buffer.remaining());
                    remoteControl.sendMsgAsync(msg);
                } else {
                    if (error) {
                        Util.printError("文件接收端出错：errorCode=" + errorCode + "， errorMessage=" + errorMessage);
                    } else if (fs.isCancelled()) {
                        Util.printInfo("用户主动请求取消任务：session=" + session);
                    }

                    // Every ending path stops the sender and sends file-close before the outcome
                    // is decided. For example, the final ack carrying "/peer/Files/a.pdf" with no
                    // error, and no more data from nextStep, ends in onSuccess with that path.
                    fs.task.stop();

                    MsgFileStop msg = new MsgFileStop();
                    msg.setDataFlow(fs.getPeer());
                    msg.session = fs.getSession();
                    remoteControl.sendMsgAsync(msg);

                    if (error || fs.task.hasError() || fs.isCancelled()) {
                        Util.printInfo("发送文件失败：session=" + fs.getSession());
                        if (fs.state != null) {
                            // The peer's code is used when the peer reported a failure; otherwise
                            // the sender's own error code is used.
                            fs.state.onFail(this, error ? errorCode : fs.task.getError());
                        }
                    } else if (fs.cache == null) {
                        Util.printError("发送文件失败：session=" + fs.getSession() + ", 接收端没有返回文件路径");
                        if (fs.state != null) {
                            fs.state.onFail(this, ErrorCode.INTERNAL_ERROR);
                        }
                    } else {
                        Util.printInfo("发送文件成功：session=" + fs.getSession());
                        if (fs.state != null) {
                            fs.state.onSuccess(this, fs.cache);
                        }
                    }
                    // Clearing the task sends any late ack for this session to the missing-task
                    // branch.
                    fs.task = null;
                }
            } else {
                Util.printError("内部状态错误，发送任务不存在：session=" + session);
            }
        } else {
            Util.printError("无效的会话：session=" + session);
        }
    }

    // 客户端不支持打开文件的命令，直接返回错误
    private void onOpenFile(long session, @NonNull String filePath, @NonNull String clientId) {
        // Every open request gets an error reply addressed to the requesting client; the path is
        // not used.
        IRemoteControl remoteControl = getRemoteControl();
        if (remoteControl != null) {
            MsgResponseOpen msg = new MsgResponseOpen();
            msg.setDataFlow(createDataFlow(clientId));
            msg.session = session;
            msg.error = true;
            msg.errorMessage = "客户端不支持的命令";

            remoteControl.sendMsgAsync(msg);
        }
    }
}
