/*
 * Immutable entry for the file browser, named after the URI's last path segment, with a comparator
 * for listing order.
 */
package com.rentevio.ik.fm;

import android.net.Uri;

import java.util.Comparator;

/**
 * 文件浏览器里的一个条目：本地文件（file://）或 FTP 上的文件（ftp://host:port/path）。
 */
public class XFile {
    private final Uri uri;
    private final boolean directory;
    private final String name;
    private final long size;
    private final long lastModified;

    public XFile(Uri uri, boolean directory) {
        // Size and modification time default to 0.
        this(uri, directory, 0, 0);
    }

    public XFile(Uri uri, boolean directory, long size, long lastModified) {
        this.uri = uri;
        this.directory = directory;
        this.size = size;
        this.lastModified = lastModified;
        String segment = uri.getLastPathSegment();
        // A URI with no path segments, such as a server root, is named "/".
        this.name = segment != null ? segment : "/";
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long lastModified() {
        return lastModified;
    }

    /**
     * 文件夹在前，同类按名称（不分大小写）排序。
     */
    public static class FileComparator implements Comparator<XFile> {
        @Override
        public int compare(XFile a, XFile b) {
            if (a.directory != b.directory) {
                // Example: folders "b" and "a" and the file "A.txt" sort as a, b, A.txt.
                return a.directory ? -1 : 1;
            }
            return a.name.compareToIgnoreCase(b.name);
        }
    }
}
