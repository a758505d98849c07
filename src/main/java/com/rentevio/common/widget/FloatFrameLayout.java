/*
 * Frame layout for a floating window that turns a one-finger drag into window positions. On down
 * it records the raw touch point and the root view's screen position. On each move beyond the
 * touch slop it reports that start position plus the raw finger offset to the listener.
 * onInterceptTouchEvent takes the gesture away from children once dragging begins, while short
 * taps still go to them. onTouchEvent consumes every event that reaches the layout itself, so
 * later moves keep arriving.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 可拖动的悬浮窗布局：拖动时通过监听器报告窗口左上角的新屏幕坐标，由调用者更新 WindowManager 布局参数。
 * 移动距离未超过 touch slop 时，点击仍交给子控件。
 */
public class FloatFrameLayout extends FrameLayout {

    public interface OnUpdateViewPositionListener {
        void onUpdateViewPosition(View v, int x, int y);
    }

    private final int touchSlop;
    /**
     * Reused buffer for getLocationOnScreen, so a touch down allocates nothing.
     */
    private final int[] location = new int[2];
    private OnUpdateViewPositionListener listener;
    private float downRawX;
    private float downRawY;
    private int startX;
    private int startY;
    private boolean dragging;

    public FloatFrameLayout(Context context) {
        this(context, null);
    }

    public FloatFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnUpdateViewPositionListener(OnUpdateViewPositionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once track reports dragging, returning true makes the framework cancel the child's
        // gesture and send later events to onTouchEvent.
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        // Returning true even for the down claims the gesture when no child took it, so the moves
        // that follow still arrive here.
        return true;
    }

    /**
     * 返回是否处于拖动中
     */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                // 悬浮窗的根视图在屏幕上的位置即窗口位置
                getRootView().getLocationOnScreen(location);
                startX = location[0];
                startY = location[1];
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used because the view moves with the window;
                // coordinates relative to the view would shift under the finger as it moves.
                float dx = ev.getRawX() - downRawX;
                float dy = ev.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging && listener != null) {
                    // For example, a window at (100, 300) with the finger moved 40 right and 10 up
                    // is reported at (140, 290).
                    listener.onUpdateViewPosition(this, startX + Math.round(dx), startY + Math.round(dy));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                // The drag flag is cleared for the next gesture, but whether this gesture was a
                // drag is still returned.
                return wasDragging;
        }
        return dragging;
    }
}
