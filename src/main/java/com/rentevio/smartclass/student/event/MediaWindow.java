/*
 * Shows a small overlay pinned to the bottom-right corner whose single button switches between
 * leaving and re-entering the media player through the app's remote control. show and hide add and
 * remove the view through WindowManager, guarded by a showing flag so repeated calls do nothing.
 * Dragging reports a top-based position, which is turned into an offset from the bottom because
 * the window's gravity is BOTTOM.
 */
package com.rentevio.smartclass.student.event;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.IRemoteControl;
import com.rentevio.smartclass.student.R;

public class MediaWindow {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View view;
    private boolean showing;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private TextView mediaButton;

    MediaWindow(Context context) {
        // From Android O onward, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.f;
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.x = 0;
        params.y = 0;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Not focusable, so key input keeps going to whatever is behind the overlay.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        view = LayoutInflater.from(context).inflate(R.layout.media_window, null);
        mediaButton= view.findViewById(R.id.mediaButton);
        mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IRemoteControl remoteControl = App.getRemoteControl();
                if (remoteControl == null) return;
                // The view tag holds the toggle state: null means the player is shown and the
                // click leaves it; non-null means it was left and the click re-enters it. The
                // first click therefore leaves.
                if (v.getTag() != null) {
                    v.setTag(null);
                    remoteControl.enterMediaPlayer();
                    mediaButton.setText(R.string.rentevio__media_info_1);
                } else {
                    v.setTag("true");
                    remoteControl.leaveMediaPlayer();
                    mediaButton.setText(R.string.rentevio__media_info_2);
                }
            }
        });
        // Assumes the root of media_window is a FloatFrameLayout; any other root type throws
        // ClassCastException here.
        FloatFrameLayout layout = (FloatFrameLayout) view;
        layout.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdateViewPositionListener() {
            @Override
            public void onUpdateViewPosition(View v, int x, int y) {
                int height = v.getResources().getDisplayMetrics().heightPixels;
                // Converts the top offset to a bottom offset: screen height 1920, y 1500 and view
                // height 120 give 300.
                int y1 = height - y - v.getHeight();
                updatePosition(x, y1);
            }
        });
    }

    private void updatePosition(int x, int y) {
        // Only y is applied, so the window stays against the end edge while dragged.
        params.y = y;
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Updates are skipped while detached, because updateViewLayout on a view not added to the
        // window manager throws.
        if (wm != null && showing) {
            wm.updateViewLayout(view, params);
        }
    }

    void updateState() {
    }

    void show() {
        if (!showing) {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                // addView can throw, for instance without overlay permission; returning early
                // leaves showing false, so a later show tries again.
                try {
                    wm.addView(view, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            showing = true;
        }
    }

    void hide() {
        if (showing) {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(view);
            }
            showing = false;
        }
    }
}
