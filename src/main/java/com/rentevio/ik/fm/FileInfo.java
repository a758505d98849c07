/*
 * Wraps an XFile for one list row and passes URI, name and directory queries to it, plus a flag
 * for the synthetic go-up row.
 */
package com.rentevio.ik.fm;

import android.net.Uri;

/**
 * 列表中的一行：一个 XFile，或指向上一级目录的条目。
 */
public class FileInfo {
    private final XFile file;
    private final boolean parent;

    /**
     * Package-private, so only this package builds rows.
     */
    FileInfo(XFile file, boolean parent) {
        this.file = file;
        this.parent = parent;
    }

    public XFile getFile() {
        return file;
    }

    public Uri getUri() {
        return file.getUri();
    }

    public String getName() {
        return file.getName();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * 是否为“上一级”条目。
     */
    public boolean isParent() {
        return parent;
    }
}
