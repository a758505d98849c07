/*
 * Helpers for file suffixes, type icons and slash-normalised path joining, used to build child and
 * parent URIs while browsing.
 */
package com.rentevio.ik.fm;

import android.net.Uri;

import com.rentevio.smartclass.student.utils.FileManager;

import java.util.Locale;

/**
 * 文件后缀与图标。
 */
public final class FileUtil {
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
        // A dot before the last slash belongs to a directory name, so "dir.d/file" gives an empty
        // suffix while "a/b.TXT" gives "txt".
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * 按后缀取文件类型图标。
     */
    public static int getMIMETypeIcon(String suffix) {
        return FileManager.getFileIcon("." + (suffix == null ? "" : suffix));
    }

    /**
     * 去掉多余的斜杠后拼接两段路径，结果以 / 开头、不以 / 结尾（根目录为 /）。
     */
    static String joinPath(String parent, String child) {
        String path = (parent == null ? "" : parent) + "/" + (child == null ? "" : child);
        path = path.replaceAll("/+", "/");
        // Example: "/a/" and "b/" become "/a//b/", then "/a/b/", then "/a/b"; a lone "/" is kept
        // as it is.
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    static Uri childUri(Uri dir, String name) {
        return dir.buildUpon().path(joinPath(dir.getPath(), name)).build();
    }

    static Uri parentUri(Uri dir) {
        String path = joinPath(dir.getPath(), "");
        int slash = path.lastIndexOf('/');
        // Example: "/a/b" gives "/a"; "/a", an empty path and a null path all give "/".
        return dir.buildUpon().path(slash <= 0 ? "/" : path.substring(0, slash)).build();
    }
}
