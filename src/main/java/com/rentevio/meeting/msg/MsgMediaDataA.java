/*
 * Audio data message carrying only a timestamp, registered as "audio-data".
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgMediaDataA extends Msg2 {
    public long timeStamp;
}
