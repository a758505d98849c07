/*
 * Payload asking for a thumbnail of a given width and height.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgRequestThumbnail extends Msg2 {
    public int width;
    public int height;

    public MsgRequestThumbnail() {
    }
}
