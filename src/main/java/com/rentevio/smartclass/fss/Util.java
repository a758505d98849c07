/*
 * Static helpers for the file sharing code: a quick MD5 fingerprint that hashes only the head and
 * tail of large files, a recursive search that finds a file by name, size and that fingerprint, a
 * parent-path helper, an extension-to-type lookup, and logging under one tag. queryFileFrom relies
 * on getQuickMd5, so any change to the fingerprint changes which files it matches.
 */
package com.rentevio.smartclass.fss;

import android.support.annotation.NonNull;
import android.util.Log;

import com.rentevio.common.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

public final class Util {
    private static final String TAG = "文件共享服务";

    private static final String[] IMAGE_TYPE_ARRAY = {
            "jpg", "jpeg", "png", "bmp", "gif", "webp"
    };

    private static final String[] AUDIO_TYPE_ARRAY = {
            "aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"
    };

    private static final String[] VIDEO_TYPE_ARRAY = {
            "mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"
    };

    private static final String[] DOCUMENT_TYPE_ARRAY = {
            "txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"
    };

    /**
     * 获取文件的快速MD5。
     * 计算文件的MD5可能耗时很大。
     * 这个快速的MD5取文件前2M和后2M的数据如果文件少于等于4M则计算的就是文件的MD5。
     */
    public static String getQuickMd5(@NonNull File file) {
        // Directories and missing paths give null rather than a hash.
        if (!file.isFile()) return null;
        final int LEN = 1024 * 1024 * 2;
        // LEN is 2 MiB; files up to exactly 4 MiB get a full MD5, so the head-and-tail scheme only
        // applies above that size.
        if (file.length() > LEN * 2) {
            RandomAccessFile in = null;
            byte[] buffer = new byte[1024];
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                in = new RandomAccessFile(file, "r");
                int len;
                int readed = 0;
                // Each read asks for at most the bytes still needed, so the head stops at exactly
                // 2 MiB and the break ends the loop.
                while ((len = in.read(buffer, 0, Math.min(buffer.length, LEN - readed))) != -1) {
                    digest.update(buffer, 0, len);
                    readed += len;
                    if (readed == LEN) break;
                }
                readed = 0;
                // Because the file is longer than 4 MiB, head and tail never overlap: a 5 MiB file
                // hashes bytes 0 to 2 MiB, then 3 MiB to 5 MiB.
                in.seek(file.length() - LEN);
                while ((len = in.read(buffer, 0, Math.min(buffer.length, LEN - readed))) != -1) {
                    digest.update(buffer, 0, len);
                    readed += len;
                    if (readed == LEN) break;
                }
                return FileUtil.bytes2hex(digest.digest());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        } else {
            return FileUtil.getFileMD5(file);
        }
    }

    /**
     * Depth-first search returning the first match in listFiles order; name and size are checked
     * before hashing so most files are rejected cheaply, and the MD5 compare ignores case.
     */
    static File queryFileFrom(@NonNull File file, @NonNull String fileName, @NonNull String quickMd5, long fileSize) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    File result = queryFileFrom(f, fileName, quickMd5, fileSize);
                    if (result != null) return result;
                }
            }
        } else if (file.isFile() && file.length() == fileSize && file.getName().equals(fileName)) {
            String md5 = getQuickMd5(file);
            if (md5 != null && md5.equalsIgnoreCase(quickMd5)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Cuts at the last separator: "/a/b/c.txt" gives "/a/b", "/x" gives "", and null, empty or
     * separator-free paths give null.
     */
    static String getParentPath(String path) {
        if (path != null && path.length() > 0) {
            int index = path.lastIndexOf(File.separator);
            if (index != -1) return path.substring(0, index);
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive, so "JPG" or a null extension gives Other; the four
     * lists share no entry, so the check order does not change the result.
     */
    static FileInfo.Type getFileType(String ext) {
        if (contains(IMAGE_TYPE_ARRAY, ext)) return FileInfo.Type.Image;
        if (contains(VIDEO_TYPE_ARRAY, ext)) return FileInfo.Type.Video;
        if (contains(AUDIO_TYPE_ARRAY, ext)) return FileInfo.Type.Audio;
        if (contains(DOCUMENT_TYPE_ARRAY, ext)) return FileInfo.Type.Document;
        return FileInfo.Type.Other;
    }

    private static boolean contains(String[] array, String s) {
        for (String temp : array) if (temp.equals(s)) return true;
        return false;
    }

    static void printInfo(String msgInfo) {
        // A null message is logged as the text "null".
        Log.i(TAG, msgInfo != null ? msgInfo : "null");
    }

    static void printError(String msgError) {
        Log.e(TAG, msgError != null ? msgError : "null");
    }
}
