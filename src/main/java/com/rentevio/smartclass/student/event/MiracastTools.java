/*
 * Floating casting toolbar with two buttons: a cast button that, while a live session runs, closes
 * it and returns to the app's launch activity, and a brush that opens a DrawingWindow over the
 * screen. show attaches the overlay and creates the DrawingWindow, and hide detaches it and
 * disposes of the DrawingWindow. updateState sets the buttons from the remote control's live
 * state, hiding both while drawing is open and removing the brush when nothing is live. Drag
 * reports from the FloatFrameLayout move the overlay directly to the reported position.
 */
package com.rentevio.smartclass.student.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rentevio.common.utils.Device;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.PopupWindow;
import com.rentevio.ik.DrawingWindow;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.IRemoteControl;
import com.rentevio.smartclass.student.R;

/**
 * 投屏控制工具栏
 */
final class MiracastTools implements FloatFrameLayout.OnUpdateViewPositionListener, View.OnClickListener {
    private boolean showing;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final View view;
    private final View miracast;
    private final View brush;
    /**
     * Exists only between a successful show and the next hide; updateState relies on this by
     * checking showing before touching it.
     */
    private DrawingWindow drawings;

    MiracastTools(@NonNull Context context) {
        Point size = Device.getDisplayRealSize(context);
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.f;
        params.gravity = Gravity.TOP | Gravity.START;
        // Starts with x at the full real display width and y at half its height, e.g. (1920, 540)
        // on a 1920x1080 display.
        params.x = size.x;
        params.y = size.y / 2;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        view = LayoutInflater.from(context).inflate(R.layout.rentevio__view_miracast_tools, null);
        miracast = view.findViewById(R.id.miracast);
        miracast.setOnClickListener(this);
        brush = view.findViewById(R.id.brush);
        brush.setOnClickListener(this);
        View layout = view.findViewById(R.id.floatingView);
        // If floatingView is missing or is not a FloatFrameLayout, the toolbar simply cannot be
        // dragged.
        if (layout != null && layout instanceof FloatFrameLayout) {
            FloatFrameLayout frame = (FloatFrameLayout) layout;
            frame.setOnUpdateViewPositionListener(this);
        }
    }

    void show() {
        if (!showing) {
            Context context = view.getContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                try {
                    wm.addView(view, params);
                    showing = true;
                    drawings = new DrawingWindow(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs even when attaching failed; it then does nothing, because showing is still
            // false.
            updateState();
        }
    }


    private void updateState() {
        if (showing) {
            IRemoteControl remoteControl = App.getRemoteControl();
            if (remoteControl != null && remoteControl.isLiveStarted()) {
                miracast.setActivated(true);
                // INVISIBLE keeps the buttons' space, so the toolbar keeps its size while drawing;
                // the dismiss listener set in onClick brings them back.
                if (drawings.isShowing()) {
                    miracast.setVisibility(View.INVISIBLE);
                    brush.setVisibility(View.INVISIBLE);
                } else {
                    miracast.setVisibility(View.VISIBLE);
                    brush.setVisibility(View.VISIBLE);
                }
            } else {
                miracast.setActivated(false);
                miracast.setVisibility(View.VISIBLE);
                // GONE takes the brush out of the layout when nothing is live, and any open
                // drawing window is closed with it.
                brush.setVisibility(View.GONE);
                drawings.hide();
            }
        }
    }

    @Override
    public void onUpdateViewPosition(View v, int x, int y) {
        // Both coordinates are used as given, as offsets from the top-left to match the TOP|START
        // gravity.
        params.x = x;
        params.y = y;
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.updateViewLayout(view, params);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == brush) {
            // The dismiss listener re-runs updateState so the buttons reappear once drawing
            // closes; the call right after hides them while it is open.
            drawings.show(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    updateState();
                }
            });
            updateState();
        } else if (v == miracast) {
            IRemoteControl remoteControl = App.getRemoteControl();
            // When no live session is running, a click on the cast button does nothing.
            if (remoteControl != null && remoteControl.isLiveStarted()) {
                remoteControl.closeLive();
                // 关闭投屏后回到应用主界面
                Context context = v.getContext().getApplicationContext();
                // Null when the package has no launcher activity; in that case no screen is
                // opened.
                Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (i != null) {
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                }
            }
        }
    }

    void hide() {
        if (showing) {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(view);
            }
            showing = false;
            // The drawing window is closed and released together with the toolbar; the next show
            // creates a new one.
            drawings.hide();
            drawings = null;
        }
    }
}
