/*
 * Manages file downloads that a remote peer drives over the network, and keeps the list of files
 * it shares. Network messages arrive in onHandleMessage, which moves to the UI thread. There,
 * MsgFiles actions start, cancel, report or open downloads, and MsgSharedFiles rebuilds the
 * shared-file list and notifies the listener. All downloads run through one DownloadManager and
 * are tracked in a map keyed by URL, so a later message for the same URL finds the task already
 * there. A partial MD5 over a file's head and tail lets a cached copy be opened without
 * downloading it again.
 */
package com.rentevio.smartclass.student.event;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.meeting.msg.MsgSharedFiles;
import com.rentevio.smartclass.msg.MsgFiles;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.FileDownloadActivity;
import com.rentevio.smartclass.student.IRemoteControl;
import com.rentevio.smartclass.student.OnShareStateListener;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.file.FileItem;
import com.rentevio.smartclass.student.utils.FileManager;
import com.rentevio.smartclass.student.utils.FileTask;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.OkHttpDownloader;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;

import okhttp3.OkHttpClient;

public class FilesEventHandler implements IEventHandler {

    /**
     * Shared by every FileTask created here; the constructor builds it over an OkHttp client with
     * two worker threads.
     */
    private final DownloadManager downloadManager;
    /**
     * One task per URL. Putting a new task under the same URL drops the old entry, so the callers
     * cancel the old task first where they replace it.
     */
    private final HashMap<String, FileTask> fileTasks;
    /**
     * Null until the first shared-file message arrives, and set back to null by offline.
     */
    private FileItem[] sharedFiles;
    private OnShareStateListener listener;

    public FilesEventHandler(Context context) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        downloadManager = new DownloadManager.Builder().context(context).downloader(OkHttpDownloader.create(client)).threadPoolSize(2).build();
        fileTasks = new HashMap<String, FileTask>();
    }

    public void release() {
        downloadManager.release();
    }

    @Override
    public void online(Context context) {
    }

    @Override
    public boolean onHandleMessage(final INetworkUtils netUtils, String srcIp, Msg msg) {
        // Both branches do their work on the UI thread and return true at once; any other message
        // type returns false.
        if (msg instanceof MsgFiles) {
            final MsgFiles params = (MsgFiles) msg;
            netUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Action codes without a case here, including 2, are ignored.
                    switch (params.action) {
                        case 0:
                            cancelDownloadFiles(params.urls);
                            break;
                        case 1:
                            downloadFiles(netUtils.getContext(), params.urls, params.subDir);
                            break;
                        case 3:
                            responseDownloadInfo(params.urls);
                            break;
                        case 4:
                            openDownloadFiles(netUtils.getContext(), params.urls);
                            break;
                        default:
                            break;
                    }
                }
            });
            return true;
        } else if (msg instanceof MsgSharedFiles) {
            final MsgSharedFiles params = (MsgSharedFiles) msg;
            netUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Turns the message's file entries into full download URLs through the network
                    // helper, which must implement IRemoteControl or the cast fails.
                    String[] urls = ((IRemoteControl) netUtils).getRealUrls(params.files);
                    notifyUpdateFiles(urls, params.md5s);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context) {
        sharedFiles = null;
    }

    /**
     * md5s may be null, but when present it must have an entry for every index of files, or the
     * loop throws. The array is replaced rather than edited, so a reference already handed to the
     * listener keeps the old list.
     */
    private void notifyUpdateFiles(@NonNull String[] files, String[] md5s) {
        sharedFiles = new FileItem[files.length];
        for (int i = 0; i < files.length; i++) {
            sharedFiles[i] = new FileItem(files[i], md5s != null ? md5s[i] : null);
        }
        if (listener != null) {
            listener.onSharedFileChanged(sharedFiles);
        }
    }

    public FileItem[] getSharedFiles() {
        return sharedFiles;
    }

    public void setOnShareStateListener(OnShareStateListener listener) {
        this.listener = listener;
    }

    /**
     * HashMap.values() is a live view, so tasks added or replaced later show up through the
     * returned collection.
     */
    public Collection<FileTask> getTasks() {
        return fileTasks.values();
    }

    public void downloadAndOpen(Context context, String url) {
        // An existing task is only restarted and keeps the listener it was created with. A new
        // task gets a listener that closes the progress screen and opens the file once the
        // download succeeds.
        FileTask task = fileTasks.get(url);
        if (task != null) {
            task.start();
        } else {
            task = new FileTask(downloadManager, url, null, new FileTask.Listener() {
                @Override
                public void onDownloadProgress(int progress) {
                }

                @Override
                public void onDownloadSuccess(File file) {
                    FileDownloadActivity.finishActivity(App.getApp(), FileDownloadActivity.class); // 关闭下载进度窗口
                    FileManager.openFile(App.getApp(), file);
                }

                @Override
                public void onDownloadFailure() {
                }
            });
            task.start();
            fileTasks.put(url, task);
        }
        // The progress screen is shown in both cases. NEW_TASK allows starting it from a
        // non-Activity context, and SINGLE_TOP avoids stacking a second copy when it is already on
        // top.
        Intent intent = new Intent(context, FileDownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public void downloadAndOpen(Context context, FileItem item) {
        // The cached copy lives in the download directory under the item's name. It is opened only
        // when the item carries an MD5 that matches the quick hash, ignoring case; otherwise the
        // URL overload downloads the file.
        File cache = new File(FileManager.DIR_DOWNLOAD, item.getName());
        String md5 = String.valueOf(getQuickMd5(cache));
        if (item.getMd5() != null && item.getMd5().equalsIgnoreCase(md5)) {
            FileManager.openFile(context, cache);
        } else {
            downloadAndOpen(context, item.getUrl());
        }
        Log.e(md5, String.valueOf(item.getMd5()));
    }

    /**
     * Unlike downloadAndOpen, any existing task for the URL is cancelled and replaced, so the new
     * listener and subDir take effect. The URL is returned as the key for later lookups.
     */
    public String downloadFile(String url, String subDir, FileTask.Listener listener) {
        FileTask task = fileTasks.get(url);
        if (task != null) {
            task.cancel();
        }
        task = new FileTask(downloadManager, url, subDir, listener);
        task.start();
        fileTasks.put(url, task);
        return url;
    }

    /**
     * Every URL gets a fresh task that replaces any earlier one, then the progress screen is
     * opened once for the whole batch.
     */
    private void downloadFiles(Context context, String[] urls, String subDir) {
        for (String url : urls) {
            FileTask task = fileTasks.get(url);
            if (task != null) {
                task.cancel();
            }
            task = new FileTask(downloadManager, url, subDir, null);
            task.start();
            fileTasks.put(url, task);
        }
        Intent intent = new Intent(context, FileDownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * URLs without a task are skipped. Cancelled tasks stay in the map, so getTasks and progress
     * reports still see them.
     */
    private void cancelDownloadFiles(String[] urls) {
        for (String url : urls) {
            FileTask task = fileTasks.get(url);
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * Builds a progress array parallel to urls, with 0 for URLs never started here, and sends it
     * back in a MsgFiles. Nothing is sent when there is no remote control.
     */
    private void responseDownloadInfo(String[] urls) {
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            int[] progress = new int[urls.length];
            for (int i = 0; i < urls.length; i++) {
                FileTask task = fileTasks.get(urls[i]);
                if (task != null) {
                    progress[i] = task.getProgress();
                } else {
                    progress[i] = 0;
                }
            }
            remoteControl.sendMsgAsync(null, new MsgFiles(urls, progress));
        }
    }

    /**
     * Only the first URL is used. A task that is not done yet is ignored. A finished one is opened
     * only if the file's length equals the size the task reports; otherwise an error toast is
     * shown.
     */
    private void openDownloadFiles(Context context, String[] urls) {
        if (urls.length > 0) {
            FileTask task = fileTasks.get(urls[0]);
            if (task != null) {
                if (task.isDone()) {
                    if (task.getFile().length() == task.getSize()) {
                        FileManager.openFile(context, task.getFile());
                    } else {
                        Toast.makeText(context, R.string.file_check_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * 获取快MD5
     */
    private static String getQuickMd5(@NonNull File file) {
        // Returns null for a missing path or a directory.
        if (!file.isFile()) {
            return null;
        }
        // Files up to 4 MiB are hashed in full; larger ones hash the first 2 MiB followed by the
        // last 2 MiB. For a 10 MiB file that covers bytes 0 to 2 MiB and then 8 MiB to 10 MiB.
        // Because the length exceeds 4 MiB, the two ranges never overlap.
        if (file.length() <= 4l * 1024l * 1024l) {
            return FileUtil.getFileMD5(file);
        }
        int MAX_BUFFER_SIZE = 1024;
        int MAX_LENGTH = 2 * 1024 * 1024;
        RandomAccessFile in = null;
        byte[] buffer = new byte[MAX_BUFFER_SIZE];
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            int len = 0;
            int count = 0;
            in = new RandomAccessFile(file, "r");

            // 读取头2M
            while (true) {
                // Each read asks for the smaller of the buffer size and the bytes still needed, so
                // count stops exactly at 2 MiB; reaching the end of the file first also ends the
                // loop.
                len = in.read(buffer, 0, Math.min(buffer.length, MAX_LENGTH - count));
                if (len == -1)
                    break;
                count += len;
                digest.update(buffer, 0, len);
                if (count == MAX_LENGTH) {
                    break;
                }
            }

            // 读取尾2M
            count = 0;
            // Seeks to 2 MiB before the end. count was reset above, so the second loop again reads
            // exactly 2 MiB.
            in.seek(file.length() - MAX_LENGTH);
            while (true) {
                len = in.read(buffer, 0, Math.min(buffer.length, MAX_LENGTH - count));
                if (len == -1)
                    break;
                count += len;
                digest.update(buffer, 0, len);
                if (count == MAX_LENGTH) {
                    break;
                }
            }
            // Any exception, such as a missing MD5 provider or an I/O error, is printed and yields
            // null, and the file is closed in every case.
            return FileUtil.bytes2hex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
