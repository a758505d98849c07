/*
 * Browses local directories: the root argument becomes a file URI, and each listing reads the file
 * system through an optional filter made once along with the root.
 */
package com.rentevio.ik.fm;

import android.net.Uri;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * 本地文件浏览：root_path 为本地目录，子类可用 createFileFilter 隐藏条目。
 */
public class FileBrowserFragment extends AbsBrowserFragment {
    private FileFilter filter;

    /**
     * 列目录时用的过滤器；null 表示全部显示。
     */
    protected FileFilter createFileFilter(String root) {
        return null;
    }

    /**
     * 是否提供收藏夹。本浏览器只按目录浏览，没有收藏列表，子类以此声明意图。
     */
    protected boolean enableFavorites() {
        return false;
    }

    @Override
    protected XFile createRoot(String rootPath) {
        // The filter comes from the root path inside createRoot, which the base class calls in
        // onCreate, so it is in place before any listing starts.
        filter = createFileFilter(rootPath);
        return new XFile(Uri.fromFile(new File(rootPath)), true);
    }

    @Override
    protected List<XFile> listFiles(XFile dir) {
        // 目录不存在（例如刚被清空）时列表为空
        return FileManager.listLocal(new File(dir.getUri().getPath()), filter);
    }

    public String getCurrentDirectory() {
        return getCurrent().getUri().getPath();
    }
}
