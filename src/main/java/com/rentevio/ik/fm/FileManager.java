/*
 * Runs downloads on background threads. downloadFiles registers a Task under a new id in a
 * concurrent map and starts a thread that runs copy. copy expands folders into matching lists of
 * sources and targets, using one shared FTP connection, then streams each file through one buffer
 * while reporting progress and finishes the Task as success, canceled or failed. getTask looks
 * tasks up by the returned id.
 */
package com.rentevio.ik.fm;

import android.net.Uri;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 文件任务：把选中的 FTP（或本地）文件复制到本地目录，在工作线程上执行。
 */
public class FileManager {
    private static final String TAG = "FileManager";
    private static final int TIMEOUT = 15000;
    private static final FileManager INSTANCE = new FileManager();

    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public static FileManager getInstance() {
        return INSTANCE;
    }

    public Task getTask(long id) {
        return tasks.get(id);
    }

    /**
     * 开始下载，返回任务 id；没有可下载的内容时返回 -1。文件夹连同其内容一起复制。
     */
    public long downloadFiles(List<XFile> sources, XFile dir) {
        if (sources == null || sources.isEmpty() || dir == null) {
            return -1;
        }
        final Task task = new Task(ids.incrementAndGet(), Task.TYPE_DOWNLOAD);
        final List<XFile> list = new ArrayList<>(sources);
        final File target = new File(dir.getUri().getPath());
        // Registered before the thread starts, so getTask finds the task as soon as its id is
        // returned.
        tasks.put(task.getId(), task);
        new Thread(new Runnable() {
            @Override
            public void run() {
                copy(task, list, target);
            }
        }, "fm-task-" + task.getId()).start();
        return task.getId();
    }

    private void copy(Task task, List<XFile> sources, File dir) {
        FTPClient ftp = null;
        List<XFile> files = new ArrayList<>();
        List<File> targets = new ArrayList<>();
        try {
            for (XFile source : sources) {
                // Connects on the first FTP source and reuses that client for later ones,
                // including children found while expanding folders.
                if (ftp == null && isFtp(source)) {
                    ftp = connect(source.getUri());
                }
                collect(ftp, source, new File(dir, source.getName()), files, targets);
            }
            long total = 0;
            for (XFile file : files) {
                total += file.getSize();
            }
            // The file count and total bytes are known only after expansion, so start comes once
            // everything is collected and the target folders exist.
            task.start(files.size(), total);
            byte[] buffer = new byte[64 * 1024];
            for (int i = 0; i < files.size() && !task.isCancelRequested(); i++) {
                XFile source = files.get(i);
                File target = targets.get(i);
                String path = source.getUri().getPath();
                // For FTP the client opens a data stream that must later be completed with
                // completePendingCommand. A null stream means the server refused the transfer, and
                // its reply text becomes the error.
                InputStream in = isFtp(source) ? ftp.retrieveFileStream(path) : new FileInputStream(path);
                if (in == null) {
                    throw new IOException(ftp.getReplyString().trim());
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    // Cancellation is checked before each file and before each read, so a cancel
                    // stops within one 64 KB buffer.
                    while (!task.isCancelRequested() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        task.addBytes(n);
                    }
                } finally {
                    in.close();
                }
                // A partly written file is deleted on cancel so no truncated copy is left, while
                // files already finished are kept.
                if (task.isCancelRequested()) {
                    target.delete();
                    break;
                }
                // Confirms the transfer reply after the stream is closed. Without this, the
                // control connection would be out of step for the next file.
                if (isFtp(source) && !ftp.completePendingCommand()) {
                    throw new IOException(ftp.getReplyString().trim());
                }
                task.fileDone();
            }
            task.finish(task.isCancelRequested() ? Task.STATE_CANCELED : Task.STATE_SUCCESS, null);
        } catch (Exception e) {
            Log.w(TAG, "下载失败", e);
            // Errors after a cancel request are reported as canceled, still carrying the message.
            task.finish(task.isCancelRequested() ? Task.STATE_CANCELED : Task.STATE_FAILED, describe(e));
        } finally {
            disconnect(ftp);
        }
    }

    /**
     * 展开文件夹：建好目标目录，把其中每个文件和它的目标位置按顺序收集起来。
     */
    private static void collect(FTPClient ftp, XFile source, File target, List<XFile> files, List<File> targets) throws IOException {
        // Each plain file is recorded with its target at the same index in both lists, and copy
        // relies on that pairing.
        if (!source.isDirectory()) {
            files.add(source);
            targets.add(target);
            return;
        }
        // Folders are created during expansion, so empty source folders still appear at the
        // destination.
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("无法创建目录：" + target);
        }
        List<XFile> children = isFtp(source) ? listFtp(ftp, source.getUri())
                : listLocal(new File(source.getUri().getPath()), null);
        for (XFile child : children) {
            collect(ftp, child, new File(target, child.getName()), files, targets);
        }
    }

    static String describe(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static boolean isFtp(XFile file) {
        return "ftp".equals(file.getUri().getScheme());
    }

    static List<XFile> listLocal(File dir, FileFilter filter) {
        List<XFile> list = new ArrayList<>();
        // File.listFiles returns null for a missing path, a non-directory or an I/O error, and
        // that case gives an empty list rather than an exception.
        File[] files = dir.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                list.add(new XFile(Uri.fromFile(file), file.isDirectory(), file.length(), file.lastModified()));
            }
        }
        return list;
    }

    /**
     * 列出 FTP 目录；uri 里的用户信息随子条目一起带下去，下载时用它登录。
     */
    static List<XFile> listFtp(FTPClient ftp, Uri dir) throws IOException {
        FTPFile[] files = ftp.listFiles(FileUtil.joinPath(dir.getPath(), ""));
        // listFiles reports failure only through the reply code, so the code is checked here and
        // the reply text becomes the exception message.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw new IOException(ftp.getReplyString().trim());
        }
        List<XFile> list = new ArrayList<>();
        for (FTPFile file : files) {
            // Skips null entries the parser could not read, plus the dot entries some servers
            // list.
            if (file == null || ".".equals(file.getName()) || "..".equals(file.getName())) {
                continue;
            }
            long time = file.getTimestamp() != null ? file.getTimestamp().getTimeInMillis() : 0;
            list.add(new XFile(FileUtil.childUri(dir, file.getName()), file.isDirectory(), file.getSize(), time));
        }
        return list;
    }

    /**
     * 连接并登录 ftp://[user:pass@]host[:port]/...：没有用户信息时匿名登录；被动模式，UTF-8 控制编码，二进制传输。
     */
    static FTPClient connect(Uri uri) throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(TIMEOUT);
        ftp.setDefaultTimeout(TIMEOUT);
        try {
            ftp.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : FTP.DEFAULT_PORT);
            ftp.setSoTimeout(TIMEOUT);
            String user = "anonymous";
            String password = "anonymous@";
            String userInfo = uri.getUserInfo();
            if (userInfo != null) {
                // Splits at the first colon, so "u:p:q" gives user u and password p:q; with no
                // colon the password is empty.
                int colon = userInfo.indexOf(':');
                user = colon < 0 ? userInfo : userInfo.substring(0, colon);
                password = colon < 0 ? "" : userInfo.substring(colon + 1);
            }
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
                throw new IOException(ftp.getReplyString().trim());
            }
            // In passive mode the client opens the data connections, and binary type keeps
            // downloaded bytes free of line-ending changes.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            return ftp;
        } catch (IOException e) {
            // Closes the half-opened client before rethrowing, so a failed login leaves no socket
            // behind.
            disconnect(ftp);
            throw e;
        }
    }

    static void disconnect(FTPClient ftp) {
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.disconnect();
            } catch (IOException ignored) {
            }
        }
    }
}
