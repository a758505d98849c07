package com.rentevio.ik.fm;

import android.net.Uri;

import com.rentevio.smartclass.student.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 文件后缀与图标。
 */
public final class FileUtil {
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "webp");
    private static final List<String> AUDIO = Arrays.asList("aac", "m4a", "wav", "flac", "amr", "ogg", "wma", "ape");
    private static final List<String> VIDEO = Arrays.asList("avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp");
    private static final List<String> DOCUMENT = Arrays.asList("html", "xls", "xlsx", "rtf", "xps");

    private FileUtil() {
    }

    /**
     * 文件名最后一个点之后的部分（小写），没有则为空串。
     */
    public static String getFileSuffix(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * 按后缀取文件类型图标。
     */
    public static int getMIMETypeIcon(String suffix) {
        String ext = suffix == null ? "" : suffix.toLowerCase(Locale.US);
        if (ext.equals("apk")) {
            return R.mipmap.rentevio__icon_apk;
        } else if (ext.startsWith("ppt")) {
            return R.mipmap.rentevio__icon_ppt;
        } else if (ext.startsWith("doc")) {
            return R.mipmap.rentevio__icon_doc;
        } else if (ext.equals("pdf")) {
            return R.mipmap.rentevio__icon_pdf;
        } else if (ext.equals("txt")) {
            return R.mipmap.rentevio__icon_txt;
        } else if (ext.equals("mp3")) {
            return R.mipmap.rentevio__icon_mp3;
        } else if (ext.equals("mp4")) {
            return R.mipmap.rentevio__icon_mp4;
        } else if (VIDEO.contains(ext)) {
            return R.mipmap.rentevio__icon_video;
        } else if (AUDIO.contains(ext)) {
            return R.mipmap.rentevio__icon_audio;
        } else if (IMAGE.contains(ext)) {
            return R.mipmap.rentevio__icon_image;
        } else if (DOCUMENT.contains(ext)) {
            return R.mipmap.rentevio__icon_document;
        }
        return R.mipmap.rentevio__icon_default;
    }

    /**
     * 去掉多余的斜杠后拼接两段路径，结果以 / 开头、不以 / 结尾（根目录为 /）。
     */
    static String joinPath(String parent, String child) {
        String path = (parent == null ? "" : parent) + "/" + (child == null ? "" : child);
        path = path.replaceAll("/+", "/");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    static Uri childUri(Uri dir, String name) {
        return dir.buildUpon().path(joinPath(dir.getPath(), name)).build();
    }

    static Uri parentUri(Uri dir) {
        String path = joinPath(dir.getPath(), "");
        int slash = path.lastIndexOf('/');
        return dir.buildUpon().path(slash <= 0 ? "/" : path.substring(0, slash)).build();
    }
}
