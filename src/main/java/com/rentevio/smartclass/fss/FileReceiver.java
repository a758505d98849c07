/*
 * Receives an incoming file in chunks into a temporary file and moves it onto the target path only
 * when the byte count matches. start creates the target's parent directory and opens a temp file
 * named after the session number; each nextStep appends one buffer and reports percent progress;
 * stop closes the stream and either discards the temp file or renames it over the target. nextStep
 * and stop do nothing until start has opened the stream, and start does nothing while a stream is
 * open. Failures are reported through setError with an ErrorCode rather than thrown.
 */
package com.rentevio.smartclass.fss;

import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

final class FileReceiver extends AbsFileOperation {
    /**
     * 文件
     */
    private final File file;
    /**
     * 文件总字节
     */
    private final long totalBytes;
    /**
     * 输出流
     */
    private BufferedOutputStream output;
    /**
     * 已写入字节计数
     */
    private long writenBytes;
    /**
     * 缓存文件
     */
    private File tmpFile;

    /**
     * totalBytes is the expected size; stop compares the written count against it exactly, and
     * nextStep divides by it for progress.
     */
    FileReceiver(@NonNull FileSession session,
                 @NonNull String savePath, long totalBytes) {
        super(session);
        this.file = new File(savePath);
        this.totalBytes = totalBytes;
    }

    @Override
    void start() {
        final FileSession session = getSession();
        if (output == null && session != null) {
            //确保目录存在
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Util.printError("创建目录失败：" + dir.getAbsolutePath());
                setError(ErrorCode.CREATE_FILE_FAILED);
                return;
            }

            //创建缓存文件
            tmpFile = new File(dir, session.getSession() + ".tmp");
            writenBytes = 0;

            try {
                output = new BufferedOutputStream(new FileOutputStream(tmpFile));
                // onStart fires only after the stream has opened; on failure the error is set
                // instead.
                if (session.state != null) {
                    session.state.onStart();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Util.printError("创建文件失败：" + tmpFile.getAbsolutePath());
                setError(ErrorCode.CREATE_FILE_FAILED);
            }
        }
    }

    @Override
    boolean nextStep(ByteBuffer buffer) {
        if (output != null) {
            try {
                // Writes the bytes from position to limit straight from the backing array, so the
                // buffer must be array-backed; its position is not advanced.
                byte[] data = buffer.array();
                int offset = buffer.position();
                int length = buffer.remaining();
                output.write(data, offset, length);

                writenBytes += length;
                FileSession session = getSession();
                if (session != null && session.state != null) {
                    // Percent is computed in long arithmetic before the cast, e.g. 300 of 1200
                    // bytes gives 300*100/1200 = 25.
                    session.state.onProgress((int) (writenBytes * 100 / totalBytes));
                }

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Util.printError("写入数据失败：" + file.getAbsolutePath());
                setError(ErrorCode.WRITE_FILE_FAILED);
            }
        }
        // False means either no stream is open or the write failed and the error was set.
        return false;
    }

    @Override
    void stop() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // An existing file is replaced only by a complete transfer.
                if (writenBytes != totalBytes) {
                    // Short or overlong transfer: the temp file is deleted and the write error is
                    // set, leaving any existing target as it was.
                    if (tmpFile.delete()) {
                        Util.printInfo("删除缓存文件");
                    }
                    setError(ErrorCode.WRITE_FILE_FAILED);
                } else if ((file.exists() && !file.delete()) || !tmpFile.renameTo(file)) {
                    String errmsg = String.format("重命名失败[%s -> %s]", tmpFile.getName(), file.getName());
                    Util.printError(errmsg);
                    setError(ErrorCode.WRITE_FILE_FAILED);
                }

                FileSession session = getSession();
                if (session != null && session.state != null) {
                    // onStop fires on both success and failure, after any error has been set.
                    session.state.onStop();
                }
            }
            // Clearing the stream makes a repeated stop a no-op and lets start open a new one.
            output = null;
        }
    }
}
