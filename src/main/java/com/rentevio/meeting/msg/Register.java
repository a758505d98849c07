/*
 * Pairs each wire type string with its Msg2 subclass through Msg2.register. The pairs cover
 * heartbeat and registration, server info, media streaming, vote flow, roster and user info,
 * meeting, shared files, shutdown, chat and thumbnail messages. initializeOnce is synchronized and
 * guarded by a static flag, so repeated or concurrent calls perform the registrations only once.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public final class Register {
    private static boolean initialized;

    public static synchronized void initializeOnce() {
        if (initialized) {
            return;
        }
        // The flag is set before any registration, so if a register call throws, later calls
        // return early and nothing is retried.
        initialized = true;
        Msg2.register("heartbeat", MsgHeartbeat.class);
        Msg2.register("register", MsgEndpointRegister.class);
        Msg2.register("server-info", MsgServerInfo.class);
        Msg2.register("media-start", MsgMediaStart.class);
        Msg2.register("video-data", MsgMediaDataV.class);
        Msg2.register("audio-data", MsgMediaDataA.class);
        Msg2.register("media-stop", MsgMediaStop.class);
        Msg2.register("enable-mira", MsgLiveEnabled.class);
        Msg2.register("disable-mira", MsgLiveDisabled.class);
        Msg2.register("req-mira", MsgRequestLive.class);
        Msg2.register("rsp-mira", MsgResponseLive.class);
        Msg2.register("vote-open", MsgVoteOpen.class);
        Msg2.register("vote-start", MsgVoteStart.class);
        Msg2.register("vote-ticket", MsgVoteTicket.class);
        Msg2.register("vote-stop", MsgVoteStop.class);
        Msg2.register("vote-close", MsgVoteClose.class);
        Msg2.register("update-roster", MsgUpdateRoster.class);
        Msg2.register("claim-user-info", MsgClaimUserInfo.class);
        Msg2.register("set-user-info", MsgSetUserInfo.class);
        Msg2.register("update-user-info", MsgUpdateUserInfo.class);
        Msg2.register("sign-in", MsgSignIn.class);
        Msg2.register("meetting-start", MsgMeettingStart.class);
        Msg2.register("meeting-desc", MsgMeetingInfo.class);
        Msg2.register("update-shared-files", MsgSharedFiles.class);
        Msg2.register("shutdown", MsgShutdown.class);
        Msg2.register("CallService", MsgChatMessage.class);
        Msg2.register("req-thumbnail", MsgRequestThumbnail.class);
        Msg2.register("rsp-thumbnail", MsgResponseThumbnail.class);
    }
}
