/*
 * Payload describing the server: device ID, name, FTP, HTTP and call-service addresses, and screen
 * size.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

import java.util.Locale;

public class MsgServerInfo extends Msg2 {
    public String devId;
    public String name;
    public String ftpUrl;
    public String httpUrl;
    public String callServ;
    public int screenWidth;
    public int screenHeight;

    @Override
    public String toString() {
        // Locale.US keeps the %d fields in ASCII digits; each pair gets its own line, and null
        // strings print as "null".
        return String.format(Locale.US, "devId=%s\nname=%s\nftpUrl=%s\nhttpUrl=%s\ncallServ=%s\nscreenWidth=%d\nscreenHeight=%d\n",
                devId, name, ftpUrl, httpUrl, callServ, screenWidth, screenHeight);
    }
}
