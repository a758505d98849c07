/*
 * Holds a shared file's URL and MD5; getName derives the file name from the last path segment of
 * the URL.
 */
package com.rentevio.smartclass.student.file;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 共享文件：地址和 MD5
 */
public class FileItem {

    private final String url;
    private final String md5;

    public FileItem(String url, String md5) {
        this.url = url;
        this.md5 = md5;
    }

    /**
     * 地址最后一个 '/' 之后的部分，URL 解码，与下载保存的文件名相同
     */
    public String getName() {
        // A null URL gives an empty name.
        if (url == null) {
            return "";
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        try {
            name = URLDecoder.decode(name, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Decoding can turn %2F into another '/', so the name is cut again: "dir%2Fa%20b.txt"
        // decodes to "dir/a b.txt" and gives "a b.txt". A malformed escape leaves the raw segment
        // in place.
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }
}
