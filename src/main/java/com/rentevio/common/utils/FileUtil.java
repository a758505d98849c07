/*
 * Static file helpers that report failure by returning false or null and logging it rather than
 * throwing; bytes2hex is the exception and needs a non-null array. Reading goes through
 * file2Bytes, and fileToString decodes its result as UTF-8. getFileMD5 streams the file through a
 * digest and formats the digest with bytes2hex, which Util also uses for string hashes.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 文件读写、删除、MD5 与大小格式化
 */
public final class FileUtil {
    private static final String TAG = "FileUtil";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private FileUtil() {
    }

    /**
     * 写入文件（覆盖），父目录不存在时创建
     */
    public static boolean bytes2File(File file, byte[] data) {
        if (file == null || data == null) return false;
        File parent = file.getParentFile();
        // If mkdirs fails, opening the stream below throws, and the method logs the error and
        // returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "写入文件失败: " + file, e);
            return false;
        }
    }

    /**
     * 字节转小写十六进制
     */
    public static String bytes2hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first, so the byte 0xAF becomes "af". Masking with 0x0f drops
            // the sign bits that the shift keeps for negative bytes.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * 删除文件或整个目录
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) return false;
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error. Children are removed first because delete
            // only succeeds on an empty directory, so for a directory the final result is true
            // only if every child went.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * 读取整个文件，失败返回 null
     */
    public static byte[] file2Bytes(File file) {
        if (file == null || !file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is presized from the file length, but the loop still reads until end of
            // stream, so the returned array has exactly as many bytes as were read.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "读取文件失败: " + file, e);
            return null;
        }
    }

    /**
     * 读取文本文件（UTF-8），失败返回 null
     */
    public static String fileToString(File file) {
        byte[] data = file2Bytes(file);
        return data != null ? new String(data, StandardCharsets.UTF_8) : null;
    }

    /**
     * 通知系统媒体库扫描文件
     */
    public static void fileScan(Context context, File file) {
        if (context == null || file == null) return;
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * 文件大小文本，如 "512 B"、"1.5 MB"
     */
    public static String format(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides until the value is below 1024 or the last unit is reached. For example, 1572864
        // becomes 1536 KB and then 1.5 MB. Sizes beyond TB stay in TB with a larger number.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot in every device locale.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * 整个文件的 MD5（小写十六进制），失败返回 null
     */
    public static String getFileMD5(File file) {
        if (file == null || !file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return bytes2hex(digest.digest());
        } catch (Exception e) {
            Log.e(TAG, "计算MD5失败: " + file, e);
            return null;
        }
    }
}
