/*
 * Wraps the platform popup window behind a smaller API. The window is focusable and closes on an
 * outside touch, is placed relative to an anchor's screen position, and takes its own dismiss
 * listener type, which is adapted to the platform listener.
 */
package com.rentevio.common.widget;

import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * 对 android.widget.PopupWindow 的简单封装：点击外部关闭，显示在锚点控件下方。
 */
public class PopupWindow {

    public interface OnDismissListener {
        void onDismiss();
    }

    private final android.widget.PopupWindow window;
    private final View contentView;

    public PopupWindow(View contentView, int width, int height) {
        this.contentView = contentView;
        // The true argument makes the window focusable, so it receives key events such as back.
        window = new android.widget.PopupWindow(contentView, width, height, true);
        window.setOutsideTouchable(true);
    }

    /**
     * 显示在锚点左上角下方 offset 像素处，x 与锚点对齐
     */
    public void showAtLocation(View anchor, int gravity, int offset) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The offsets are read relative to gravity; with a top-start gravity they put the popup at
        // the anchor's left edge, offset pixels below the anchor's top.
        window.showAtLocation(anchor, gravity, location[0], location[1] + offset);
    }

    public void setBackgroundResource(int resId) {
        window.setBackgroundDrawable(ContextCompat.getDrawable(contentView.getContext(), resId));
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        // A null listener clears the platform listener instead of wrapping null.
        window.setOnDismissListener(listener == null ? null : new android.widget.PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onDismiss();
            }
        });
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }
}
