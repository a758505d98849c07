/*
 * Video data message carrying a timestamp and a key-frame flag, registered as "video-data".
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgMediaDataV extends Msg2 {
    public boolean keyFrame;
    public long timeStamp;
}
