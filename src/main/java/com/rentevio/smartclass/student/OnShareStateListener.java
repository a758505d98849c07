/*
 * Single callback receiving the whole array of shared file items each time it changes.
 */
package com.rentevio.smartclass.student;

import com.rentevio.smartclass.student.file.FileItem;

public interface OnShareStateListener {
    /**
     * 共享文件改变
     * @param fileItems 共享文件列表
     */
    void onSharedFileChanged(FileItem[] fileItems);
}
