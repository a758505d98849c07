package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 推送下载消息。action: 0 取消，1 下载到 subDir，3 查询进度（回复带 progress），4 打开。
 */
public class MsgFiles extends Msg {
    public int action;
    public String[] urls;
    public String subDir;
    /**
     * 与 urls 一一对应的下载进度
     */
    public int[] progress;

    public MsgFiles() {
    }

    /**
     * 进度回复
     */
    public MsgFiles(String[] urls, int[] progress) {
        this.action = 3;
        this.urls = urls;
        this.progress = progress;
    }
}
