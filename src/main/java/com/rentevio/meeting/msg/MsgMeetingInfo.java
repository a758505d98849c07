/*
 * Payload holding a meeting room ID, room name and description, registered as "meeting-desc".
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgMeetingInfo extends Msg2 {
    public String meeting_room_id;
    public String meeting_room_name;
    public String description;
}
