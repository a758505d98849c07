/*
 * Drives VoteActivity from vote messages. Open shows the window, start fills it with options and
 * content, and stop or close finishes it. Message work is posted to the UI thread. started records
 * whether a vote window is already showing, so startVote knows whether to bring the existing
 * window forward or replace it. Going offline closes the vote too.
 */
package com.rentevio.smartclass.student.event;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rentevio.meeting.msg.MsgVoteClose;
import com.rentevio.meeting.msg.MsgVoteOpen;
import com.rentevio.meeting.msg.MsgVoteStart;
import com.rentevio.meeting.msg.MsgVoteStop;
import com.rentevio.smartclass.student.IRemoteControl;
import com.rentevio.smartclass.student.VoteActivity;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

/**
 * 和投票相关的事件处理
 */
public class VoteEventHandler implements IEventHandler {
    private static final String TAG = "VoteEventHandler";
    private boolean started; // 投票是否已开始

    @Override
    public void online(Context context) {

    }

    @Override
    public boolean onHandleMessage(final INetworkUtils networkUtils, String srcIp, Msg msg) {
        final Context context = networkUtils.getContext();
        if (msg instanceof MsgVoteOpen) {
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "打开投票窗口");
                    Intent intent = new Intent(context, VoteActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing VoteActivity forward instead of
                    // stacking another one. NEW_TASK is needed because the context is not
                    // necessarily an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
            });
            return true;
        } else if (msg instanceof MsgVoteStart) {
            final MsgVoteStart params = (MsgVoteStart) msg;
            // URLs are resolved on the calling thread before posting, and only when networkUtils
            // also implements IRemoteControl; otherwise the raw contentUrls are passed through.
            final String[] urls = networkUtils instanceof IRemoteControl
                    ? ((IRemoteControl) networkUtils).getRealUrls(params.contentUrls) : params.contentUrls;
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startVote(context, params, urls);
                }
            });
            return true;
        } else if (msg instanceof MsgVoteStop || msg instanceof MsgVoteClose) {
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "结束投票");
                    closeVote(context);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context) {
        // Unlike the message path, this closes directly on the caller's thread without posting.
        closeVote(context);
    }

    private void startVote(Context context, MsgVoteStart params, String[] urls) {
        Log.d(TAG, "开始投票");
        Intent intent = new Intent(context, VoteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (started) {
            // 上一次投票的窗口还在，关闭后重新打开
            VoteActivity.finishActivity(context, VoteActivity.class);
        } else {
            // vote-open 打开的窗口在 onNewIntent 中收到投票内容
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Set before launching, so a second start while this vote is showing closes the window and
        // opens a new one.
        started = true;
        // These extras carry the vote definition; the URLs are the resolved ones, not
        // params.contentUrls.
        intent.putExtra(VoteActivity.ARG_OPTIONS, params.options);
        intent.putExtra(VoteActivity.ARG_MAX_VOTE_COUNT, params.maxVoteCount);
        intent.putExtra(VoteActivity.ARG_TYPE, params.type);
        intent.putExtra(VoteActivity.ARG_CONTENT_TYPE, params.contentType);
        intent.putExtra(VoteActivity.ARG_CONTENT_URLS, urls);
        context.startActivity(intent);
    }

    private void closeVote(Context context) {
        // Reset so that the next start takes the single-top path again.
        started = false;
        // 关闭时投票界面会提交当前的选择
        VoteActivity.finishActivity(context, VoteActivity.class);
    }
}
