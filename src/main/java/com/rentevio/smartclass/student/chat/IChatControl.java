package com.rentevio.smartclass.student.chat;

import com.rentevio.smartclass.student.chat.model.Message;

import java.util.Date;
import java.util.List;

/**
 * Implemented by ChatService's binder; clients obtain it by casting the IBinder from a local bind.
 */
public interface IChatControl {
    /** 设置会话监听器 */
    void setOnChatListener(OnChatListener l);

    /** 尝试连接到聊天服务器 */
    void connect();

    /** 会话是否在线 */
    boolean isOnline();

    /**
     * 获取历史消息
     *
     * @param before 获取比指定时间 before 早的消息
     * @param count  最多返回的消息数量
     */
    List<Message> getHistoryMessages(Date before, int count);

    /** 发送文本消息 */
    Message sendTextMessage(String text);
}
