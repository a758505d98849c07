/*
 * Message with two user ID strings, oldId and userId, registered as "claim-user-info".
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgClaimUserInfo extends Msg2 {
    /**
     * 旧用户ID
     */
    public String oldId;
    /**
     * 新用户ID
     */
    public String userId;
}
