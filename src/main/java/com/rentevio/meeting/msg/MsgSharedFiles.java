/*
 * Payload with two string arrays, file entries and MD5 values, registered as
 * "update-shared-files".
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgSharedFiles extends Msg2 {
    public String[] files;
    public String[] md5s;
}
