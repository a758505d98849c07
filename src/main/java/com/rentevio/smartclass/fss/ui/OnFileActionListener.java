package com.rentevio.smartclass.fss.ui;

import android.content.Context;

import com.rentevio.smartclass.fss.FileInfo;

import java.io.File;

/**
 * Callbacks from FileView. Returning true from an open method means it was handled; otherwise
 * onOpenUrl falls back to downloading and onOpenFile only logs a warning.
 */
public interface OnFileActionListener {

    /**
     * 当前文件夹改变
     * @param info 当前文件夹
     */
    void onCurrentDirectoryChanged(FileInfo info);

    /**
     * 打开链接文件
     *
     * @param context 上下文
     * @param url     文件链接
     * @param type    文件类型
     * @return 是否处理完成
     */
    boolean onOpenUrl(Context context, String url, FileInfo.Type type);

    /**
     * 打开文件
     *
     * @param context 上下文
     * @param file    文件
     * @return 是否处理完成
     */
    boolean onOpenFile(Context context, File file);

}
