package com.rentevio.smartclass.student.chat;

import com.rentevio.smartclass.student.chat.model.Message;

/** 会话状态变化监听器 */
public interface OnChatListener {
    /** 会话已创建，可以拉取历史消息了 */
    void onChatRoomPrepared();

    /**
     * 收到消息的回调
     * @param message 收到的消息对象
     * @return 是否已读
     */
    boolean onReceivedMessage(Message message);
}
