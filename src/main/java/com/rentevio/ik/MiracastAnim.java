/*
 * Shows a small overlay near the top centre of the screen that touches pass through, with a text
 * label that fades in and out while it is up. start adds the wrapper window and begins an endless
 * alpha animation that reverses on each repeat. stop clears the animation and removes the window.
 * The running flag makes repeated start or stop calls do nothing.
 */
package com.rentevio.ik;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentevio.drawing.util.Helper;
import com.rentevio.smartclass.student.R;

/**
 * 投屏进行中的提示：屏幕顶部居中一个闪烁的小标签（系统悬浮窗，不接收触摸）。
 */
public class MiracastAnim {
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final FrameLayout window; // 窗口根视图，闪烁的标签在其中
    private final TextView view;
    private boolean running;

    public MiracastAnim(Context context) {
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With TOP gravity, y counts down from the top edge, so the label sits 8 dp lower, for
        // example 16 px at density 2.0.
        params.y = Math.round(Helper.convertDpToPixels(8));
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCHABLE lets touches fall through to whatever lies underneath, so the label
        // never blocks the screen.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCCD32F2F);
        background.setCornerRadius(Helper.convertDpToPixels(12));
        int padH = Math.round(Helper.convertDpToPixels(12));
        int padV = Math.round(Helper.convertDpToPixels(4));
        view = new TextView(context);
        view.setText(R.string.common_miracast_running);
        view.setTextColor(Color.WHITE);
        view.setBackground(background);
        view.setPadding(padH, padV, padH, padV);
        // The FrameLayout, not the label, is the window root. start and stop add and remove it,
        // while the animation runs on the label inside.
        window = new FrameLayout(context);
        window.addView(view);
    }

    public void start() {
        if (running) return;
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;
        try {
            wm.addView(window, params);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Alpha goes from 1 to 0.3 over 800 ms and then back, repeating until stop, so one full
        // blink takes 1.6 s.
        AlphaAnimation blink = new AlphaAnimation(1f, 0.3f);
        blink.setDuration(800);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        view.startAnimation(blink);
        running = true;
    }

    public void stop() {
        if (!running) return;
        running = false;
        view.clearAnimation();
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.removeView(window);
        }
    }
}
