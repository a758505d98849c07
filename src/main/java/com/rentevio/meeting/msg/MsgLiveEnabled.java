/*
 * Payload with an int quality, QUALITY_LOW 0 or QUALITY_HIGH 1, and a force flag.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgLiveEnabled extends Msg2 {
    /**
     * 0=低质量, 1=高质量
     */
    public int quality;
    /**
     * 强制发布
     */
    public boolean force;

    public static final int QUALITY_LOW = 0;
    public static final int QUALITY_HIGH = 1;
}
