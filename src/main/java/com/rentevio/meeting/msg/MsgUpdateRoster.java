package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

/**
 * Registered as "update-roster"; the teacher sends the whole roster each time.
 */
public class MsgUpdateRoster extends Msg2 {
    public Roster[] roster;

    public static class Roster {
        /**
         * 用户Id
         */
        public String userId;
        /**
         * 用户名
         */
        public String userName;
        public String photo;
        /**
         * 是否已签到
         */
        public boolean signed;
    }
}
