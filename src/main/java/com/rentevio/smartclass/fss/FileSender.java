/*
 * Streams a local file outward one buffer at a time. start opens the file and resets the read
 * count, each nextStep refills the caller's buffer from the file and reports percent progress, and
 * stop closes the file. nextStep returns false at end of file, after a read error, or when start
 * has not opened the file, which tells the caller to stop sending.
 */
package com.rentevio.smartclass.fss;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class FileSender extends AbsFileOperation {
    /**
     * 文件
     */
    private final File file;
    /**
     * 文件总字节数
     */
    private final long totalBytes;
    /**
     * 输入流
     */
    private FileInputStream source;
    /**
     * 已读取字节计数
     */
    private long readBytes;

    FileSender(@NonNull FileSession session, @NonNull File file) {
        super(session);
        this.file = file;
        // The size is read once here; progress is measured against it even if the file changes
        // later.
        this.totalBytes = file.length();
    }

    @Override
    void start() {
        final FileSession session = getSession();
        if (source == null && session != null) {
            try {
                source = new FileInputStream(file);
                readBytes = 0;

                if (session.state != null) {
                    session.state.onStart();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Util.printError("读文件失败：" + file.getAbsolutePath());
                setError(ErrorCode.READ_FILE_FAILED);
            }
        }
    }

    @Override
    boolean nextStep(final ByteBuffer buffer) {
        if (source != null) {
            try {
                ((Buffer) buffer).clear();
                byte[] data = buffer.array();
                int offset = buffer.position();
                int length = buffer.remaining();
                int readed = source.read(data, offset, length);
                // A -1 result means end of file and falls through to return false.
                if (readed != -1) {
                    readBytes += readed;
                    ((Buffer) buffer).limit(readed);
                    FileSession session = getSession();
                    if (session != null && session.state != null) {
                        // Same percent formula as the receiver: 512 of 2048 bytes read gives 25.
                        session.state.onProgress((int) (readBytes * 100 / totalBytes));
                    }

                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Util.printError("读数据失败：" + file.getAbsolutePath());
                setError(ErrorCode.READ_FILE_FAILED);
            }
        }
        return false;
    }

    @Override
    void stop() {
        if (source != null) {
            try {
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileSession session = getSession();
                if (session != null && session.state != null) {
                    // onStop fires even if closing the file threw.
                    session.state.onStop();
                }
            }
            // Clearing the stream makes stop repeatable and lets start reopen the file.
            source = null;
        }
    }
}
