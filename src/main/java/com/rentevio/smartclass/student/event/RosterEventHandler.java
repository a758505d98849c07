/*
 * Tracks the class roster and which entry belongs to this device's user. A roster update opens
 * RosterActivity when no roster is held yet, stores the array and looks up the selected entry
 * again. A set-user-info message picks an entry by userId, saves its id, alias and photo through
 * WebAPI and reports it. A meeting start closes the roster screen. A newly registered listener
 * gets the current roster and selected entry at once, then each change. changeRoster sends a claim
 * carrying the new and the previously saved user id. Going offline closes the screen and clears
 * both.
 */
package com.rentevio.smartclass.student.event;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.rentevio.meeting.msg.MsgClaimUserInfo;
import com.rentevio.meeting.msg.MsgMeettingStart;
import com.rentevio.meeting.msg.MsgSetUserInfo;
import com.rentevio.meeting.msg.MsgUpdateRoster;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.IRemoteControl;
import com.rentevio.smartclass.student.OnRosterStateListener;
import com.rentevio.smartclass.student.RosterActivity;
import com.rentevio.smartclass.student.utils.WebAPI;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

/**
 * 和花名册相关的事件处理
 */
public class RosterEventHandler implements IEventHandler {
    /**
     * Set when this handler launches RosterActivity and cleared when it finishes it, so
     * finishActivity runs only for a screen this class opened.
     */
    private boolean activated;// 花名册窗口是否出现
    private MsgUpdateRoster.Roster[] rosters;
    private MsgUpdateRoster.Roster roster;
    private OnRosterStateListener rosterStateListener;

    @Override
    public void online(Context context) {

    }

    @Override
    public boolean onHandleMessage(final INetworkUtils networkUtils, String srcIp, Msg msg) {
        if (msg instanceof MsgUpdateRoster) {
            final MsgUpdateRoster params = (MsgUpdateRoster) msg;
            final Context context = networkUtils.getContext();
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 先打开花名册窗口
                    if (rosters == null) {
                        // Runs only while no roster is held, i.e. the first update after creation
                        // or offline; a meeting start closes the screen but keeps rosters, so
                        // later updates do not reopen it.
                        Intent intent = new Intent(context, RosterActivity.class);
                        // NEW_TASK is needed because the network layer's context is not
                        // necessarily an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        activated = true;
                    }
                    // If the message carries a null array, rosters becomes null again and the next
                    // update reopens the screen.
                    notifyUpdateRosters(params.roster);
                }
            });
            return true;
        } else if (msg instanceof MsgSetUserInfo) {
            final MsgSetUserInfo params = (MsgSetUserInfo) msg;
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Looks only in the last received roster; a set-user-info that arrives before
                    // any roster update is logged and dropped.
                    MsgUpdateRoster.Roster roster = findRoster(params.userId);
                    if (roster == null) {
                        Log.e(getClass().getSimpleName(), "没有查找到该用户信息");
                        return;
                    }
                    notifySetUserInfo(roster);
                }
            });
            return true;
        } else if (msg instanceof MsgMeettingStart) {
            final Context context = networkUtils.getContext();
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeRosterActivity(context);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context) {
        closeRosterActivity(context);
        rosters = null;
        roster = null;
    }

    /***
     * 收到花名册更新消息
     *
     * @param rosters 花名册
     */
    private void notifyUpdateRosters(@NonNull MsgUpdateRoster.Roster[] rosters) {
        this.rosters = rosters;
        if (roster != null) {
            // Looks the selected user up in the new array; it becomes null if that user is no
            // longer listed, and the listener only gets onUpdateRosters here.
            roster = findRoster(roster.userId);
        }
        if (rosterStateListener != null) {
            rosterStateListener.onUpdateRosters(rosters);
        }
    }

    /***
     * 收到通知用户信息
     *
     * @param roster 用户信息
     */
    private void notifySetUserInfo(@NonNull MsgUpdateRoster.Roster roster) {
        this.roster = roster;
        // The chosen entry is also saved through WebAPI; changeRoster reads the saved user ID back
        // from there as the old id.
        WebAPI.getInstance()
                .setUserID(roster.userId)
                .setAlias(roster.userName)
                .setPhoto(roster.photo)
                .save();
        if (rosterStateListener != null) {
            rosterStateListener.onRosterChanged(roster);
        }
    }

    private void closeRosterActivity(@NonNull Context context) {
        if (!activated) return;
        RosterActivity.finishActivity(context, RosterActivity.class);
        activated = false;
    }


    /***
     * 查找花名册
     *
     * @param userId 用户Id
     * @return 找到的花名册
     */
    private MsgUpdateRoster.Roster findRoster(@NonNull String userId) {
        if (rosters != null) {
            for (MsgUpdateRoster.Roster roster : rosters) {
                // Calling equals on userId copes with entries whose userId is null; with duplicate
                // ids the first match wins.
                if (userId.equals(roster.userId)) {
                    return roster;
                }
            }
        }
        return null;
    }


    /**
     * 切换花名册
     *
     * @param userId 新的用户ID
     */
    public void changeRoster(@NonNull String userId) {
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            MsgClaimUserInfo msg = new MsgClaimUserInfo();
            msg.userId = userId;
            // oldId is the user ID last stored in WebAPI, for example by notifySetUserInfo.
            msg.oldId = WebAPI.getInstance().getUserID();
            remoteControl.sendMsgAsync(null, msg);
        }
    }

    public boolean isActivated() {
        return activated;
    }

    public void setRosterStateListener(OnRosterStateListener rosterStateListener) {
        this.rosterStateListener = rosterStateListener;
        // Replays the current state, so a listener attached after the messages arrived starts in
        // sync; passing null just detaches.
        if (rosterStateListener != null) {
            if (rosters != null) {
                rosterStateListener.onUpdateRosters(rosters);
            }
            if (roster != null) {
                rosterStateListener.onRosterChanged(roster);
            }
        }
    }
}
