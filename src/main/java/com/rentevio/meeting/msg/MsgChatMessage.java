/*
 * Payload registered as "CallService", with meeting and device fields; dataFlow starts as a JSON
 * object whose policy is "to-waiter".
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgChatMessage extends Msg2 {
    public String meetingId;
    public String meetingName;
    public String devDesc;
    public String devId;
    public String devName;
    public String dataFlow = "{\"policy\": \"to-waiter\"}";
}
