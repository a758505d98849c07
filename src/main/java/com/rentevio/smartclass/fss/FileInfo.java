/*
 * Represents one file or directory node in a tree. obtainFile and getChildren build nodes from
 * java.io.File, and obtainDirectory wraps children that already exist. updateChildrenParent links
 * a subtree: each node gets a weak parent reference, a separator-joined relative path and a URL of
 * base plus that path. Equality and hashing use only the relative path, so nodes should be linked
 * before they go into sets or maps. Extension and type come from the name and are cached, and a
 * directory's size is the sum of its children's lengths.
 */
package com.rentevio.smartclass.fss;

import android.support.annotation.NonNull;

import java.io.File;
import java.lang.ref.WeakReference;

public final class FileInfo {
    private final static String EMPTY_STRING = "";
    private Type type;
    private String filePath;
    private String relativePath;
    private String fileName;
    private String ext;
    private String url;
    /**
     * -1 means the size has not been computed yet; length() fills it in only for directories.
     */
    private long fileSize = -1;
    private long lastModified;
    private String fileId;
    private String quickMd5;
    private String ownerId;
    private boolean directory;
    private FileInfo[] children;
    private WeakReference<FileInfo> wParent;

    /**
     * Private, so instances come only from the static factories; relativePath stays the bare
     * separator until updateChildrenParent sets the real path.
     */
    private FileInfo() {
        this.relativePath = File.separator;
    }

    public boolean isFile() {
        return !directory;
    }

    public boolean isDirectory() {
        return directory;
    }

    public FileInfo[] getChildren() {
        return children;
    }

    public void setChildren(FileInfo[] children) {
        this.children = children;
    }

    public long length() {
        // The recursive sum runs only while fileSize is -1. obtainDirectory already stores the sum
        // when it builds the node, so a later setChildren leaves the cached value unchanged. Files
        // return the size given at creation.
        if (fileSize == -1 && directory) {
            fileSize = length(children);
        }
        return fileSize;
    }

    @NonNull
    public String getName() {
        return fileName;
    }

    @NonNull
    public String getAbsolutePath() {
        // A directory built without a path falls back to its relative path, and that value is then
        // cached in filePath.
        if(directory && filePath == null) {
            filePath = getRelativePath();
        }
        return filePath;
    }

    /**
     * 获取文件Id
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * 获取文件所属用户Id
     */
    public String getOwnerId() {
        return ownerId;
    }

    /**
     * @return 获取快速MD5
     */
    public String getQuickMd5() {
        return quickMd5;
    }

    @NonNull
    public String getExt() {
        // obtainDirectory leaves ext null, so directories derive it from the name here on first
        // call; files already have it from creation.
        if (ext == null) {
            ext = getFileExt(fileName);
        }
        return ext;
    }

    /**
     * @return 获取文件类型
     */
    @NonNull
    public Type getType() {
        // Computed once from the extension by Util.getFileType, then cached.
        if (type == null) {
            type = Util.getFileType(getExt());
        }
        return type;
    }

    /**
     * @return 获取最后更新时间
     */
    public long lastModified() {
        return lastModified;
    }

    public FileInfo getParent() {
        return wParent != null ? wParent.get() : null;
    }

    @NonNull
    final String getRelativePath() {
        return relativePath;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Sets this node's parent link and relative path, recurses into the children, then sets the
     * url. relativePath must be set before recursing, because each child builds its path from this
     * node's. Example with base B and "/" as separator: root "docs" gets "/docs", and its child
     * "a.txt" gets "/docs/a.txt" with url B + "/docs/a.txt".
     */
    final void updateChildrenParent(FileInfo parent, String base) {
        if (parent == null) {
            this.wParent = null;
            this.relativePath = File.separator + getName();
        } else if (parent.directory) {
            this.wParent = new WeakReference<>(parent);
            String parentPath = parent.getRelativePath();
            // The parent path ends with the separator only while it is still the constructor's
            // bare separator, and this branch avoids doubling it.
            if (parentPath.endsWith(File.separator)) {
                this.relativePath = parentPath + this.getName();
            } else {
                this.relativePath = parentPath + File.separator + this.getName();
            }
        } else {
            // A plain file as parent is rejected with a RuntimeException.
            throw new RuntimeException("parent必需是目录");
        }
        if (children != null) {
            for (FileInfo file : children) {
                file.updateChildrenParent(this, base);
            }
        }
        this.url = base + this.relativePath;
    }

    @Override
    public boolean equals(Object obj) {
        // Two nodes with the same relative path are equal whatever their names, sizes or URLs.
        // Nodes that were never linked all share the bare separator path, so they compare equal.
        if (obj instanceof FileInfo) {
            return ((FileInfo) obj).getRelativePath().equals(this.getRelativePath());
        }
        // Objects that are not a FileInfo fall through to identity comparison.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getRelativePath().hashCode();
    }

    @Override
    public String toString() {
        if (directory) {
            return "目录：" + getRelativePath();
        } else {
            return "文件：" + getRelativePath();
        }
    }

    /**
     * A directory is wrapped without listing its contents; getChildren(File) and setChildren fill
     * it.
     */
    public static FileInfo obtainFile(File file) {
        FileInfo newly;
        if (file.isDirectory()) {
            newly = obtainDirectory(file.getAbsolutePath(), file.getName(), null);
        } else {
            newly = obtainFile(file.getAbsolutePath(), file.getName(),
                    file.length(), file.lastModified());
        }
        return newly;
    }

    /**
     * Returns null when folder is not a directory, when listFiles returns null, or when the folder
     * is empty. Subdirectories come back with null children, so each call reads only one level.
     */
    public static FileInfo[] getChildren(File folder) {
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                FileInfo[] children = new FileInfo[files.length];
                for (int i = 0; i < files.length; i++) {
                    File child = files[i];
                    if (files[i].isDirectory()) {
                        children[i] = obtainDirectory(child.getAbsolutePath(), child.getName(), null);
                    } else {
                        children[i] = obtainFile(
                                child.getAbsolutePath(),
                                child.getName(),
                                child.length(),
                                child.lastModified()
                        );
                    }
                }
                return children;
            }
        }
        return null;
    }

    private static FileInfo obtainFile(@NonNull String filePath, @NonNull String fileName, long fileSize, long lastModified) {
        return obtainFile(filePath, fileName, fileSize, lastModified, null, null);
    }

    /**
     * fileId is the decimal text of lastModified, so 42 gives "42"; the extension is computed here
     * rather than later.
     */
    private static FileInfo obtainFile(@NonNull String filePath, @NonNull String fileName, long fileSize, long lastModified, String quickMd5, String ownerId) {
        FileInfo newly = new FileInfo();
        newly.directory = false;
        newly.children = null;
        newly.filePath = filePath;
        newly.fileName = fileName;
        newly.fileSize = fileSize;
        newly.lastModified = lastModified;
        newly.fileId = String.valueOf(lastModified);
        newly.quickMd5 = quickMd5;
        newly.ownerId = ownerId;
        newly.ext = getFileExt(fileName);
        return newly;
    }

    static FileInfo obtainDirectory(@NonNull String filePath, @NonNull String fileName, FileInfo[] children) {
        FileInfo newly = new FileInfo();
        newly.directory = true;
        newly.children = children;
        newly.filePath = filePath;
        newly.fileName = fileName;
        // Null children give a size of 0, which then stays cached.
        newly.fileSize = length(children);
        newly.quickMd5 = null;
        newly.ownerId = null;
        newly.ext = null;
        return newly;
    }

    /**
     * Null entries are skipped, and a null array counts as 0; each child's length() may itself
     * recurse.
     */
    private static long length(FileInfo[] files) {
        if (files != null) {
            long length = 0;
            for (FileInfo file : files) {
                if (file != null) {
                    length += file.length();
                }
            }
            return length;
        }
        return 0;
    }

    /**
     * Takes the text after the last dot, lower-cased: "Report.PDF" gives "pdf" and "a.tar.gz"
     * gives "gz". "README", "name." or a null name give "".
     */
    private static String getFileExt(String fileName) {
        if (fileName != null) {
            int i = fileName.lastIndexOf('.');
            if (i != -1) {
                return fileName.substring(i + 1).toLowerCase();
            }
        }
        return EMPTY_STRING;
    }

    public enum Type {
        Image,

        Video,

        Audio,

        Document,

        Other
    }
}
