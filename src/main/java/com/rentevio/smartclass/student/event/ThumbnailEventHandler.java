/*
 * Answers a thumbnail request by drawing the resumed activity's window into a bitmap, scaling it
 * to the requested size and replying with JPEG bytes. onHandleMessage claims MsgRequestThumbnail
 * and runs the capture on the UI thread, where views are drawn. The reply goes out through
 * sendMsgAsync with a null target. online and offline do nothing.
 */
package com.rentevio.smartclass.student.event;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.rentevio.meeting.msg.MsgRequestThumbnail;
import com.rentevio.meeting.msg.MsgResponseThumbnail;
import com.rentevio.smartclass.student.BaseActivity;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

import java.io.ByteArrayOutputStream;

/**
 * 缩略图请求：回复当前界面按请求尺寸缩放后的 JPEG
 */
public class ThumbnailEventHandler implements IEventHandler {
    private static final String TAG = "ThumbnailEventHandler";

    @Override
    public void online(Context context) {

    }

    @Override
    public boolean onHandleMessage(final INetworkUtils networkUtils, String srcIp, Msg msg) {
        if (msg instanceof MsgRequestThumbnail) {
            final MsgRequestThumbnail params = (MsgRequestThumbnail) msg;
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MsgResponseThumbnail response = new MsgResponseThumbnail();
                    // When no screen can be captured, the response is still sent, with null data.
                    response.setData(capture(params.width, params.height));
                    networkUtils.sendMsgAsync(null, response);
                }
            });
            // Returning true keeps later listeners from seeing this message, even though the
            // capture runs later.
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context) {

    }

    /**
     * 绘制前台界面，没有前台界面时返回 null
     */
    private static byte[] capture(int width, int height) {
        Activity activity = BaseActivity.getResumedActivity();
        if (activity == null || activity.getWindow() == null) {
            Log.w(TAG, "没有前台界面");
            return null;
        }
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            Log.w(TAG, "界面尚未布局");
            return null;
        }
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // Each non-positive dimension falls back to the screen's own, and the two are independent:
        // 0x200 on a 1280x800 screen gives 1280x200, so the aspect ratio is not kept.
        int w = width > 0 ? width : screen.getWidth();
        int h = height > 0 ? height : screen.getHeight();
        Bitmap thumbnail = Bitmap.createScaledBitmap(screen, w, h, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality 80 out of 100.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // When no scaling is needed, the scaled bitmap can be the very object screen refers to, so
        // it is recycled here only when distinct, to avoid recycling twice.
        if (thumbnail != screen) {
            thumbnail.recycle();
        }
        screen.recycle();
        return out.toByteArray();
    }
}
