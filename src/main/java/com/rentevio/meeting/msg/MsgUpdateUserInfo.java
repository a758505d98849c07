/*
 * Payload with a user ID, user name and avatar, registered as "update-user-info".
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgUpdateUserInfo extends Msg2 {
    /**
     * 用户Id
     */
    public String userId;
    /**
     * 用户名
     */
    public String userName;
    public String avatar;
}
