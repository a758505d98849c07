/*
 * Shows a full-screen overlay window holding the inflated drawing layout, with a transparent
 * background, drawing turned on and a close button in the tools layer. show resets the drawing
 * view, adds the window and stores the dismiss listener. hide, called directly or by the button,
 * removes the window and fires that listener once. The showing flag turns repeated show or hide
 * calls into no-ops.
 */
package com.rentevio.ik;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.rentevio.common.widget.PopupWindow;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.util.Helper;
import com.rentevio.smartclass.student.R;

/**
 * 投屏时覆盖全屏的透明画板（系统悬浮窗），工具层里的关闭按钮关闭画板。
 */
public class DrawingWindow {
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final View view;
    private final DrawingView drawingView;
    private PopupWindow.OnDismissListener dismissListener;
    private boolean showing;

    public DrawingWindow(Context context) {
        // From Android O apps must use TYPE_APPLICATION_OVERLAY, and TYPE_SYSTEM_ALERT serves
        // older releases.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.START;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE leaves key input with the window underneath while touches still reach
        // the drawing view.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        view = LayoutInflater.from(context).inflate(R.layout.fragment_drawing, null);
        // 画在投屏画面之上，背景透明
        view.setBackgroundColor(Color.TRANSPARENT);
        drawingView = view.findViewById(R.id.drawingView);
        drawingView.setDrawingEnabled(true);

        Button close = new Button(context);
        close.setText(R.string.common_drawing_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // The 16 dp margin keeps the button off the top-right corner, for example 32 px at density
        // 2.0.
        int margin = Math.round(Helper.convertDpToPixels(16));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        lp.setMargins(margin, margin, margin, margin);
        FrameLayout toolsLayer = view.findViewById(R.id.toolsLayer);
        toolsLayer.setVisibility(View.VISIBLE);
        toolsLayer.addView(close, lp);
    }

    /**
     * 显示空白画板；关闭（或 hide）时回调 listener
     */
    public void show(PopupWindow.OnDismissListener listener) {
        if (showing) return;
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;
        // The reset happens on show, not on hide, so the last drawing stays in the view until the
        // next show.
        drawingView.reset();
        try {
            // addView can throw, for example without overlay permission. The listener is then not
            // stored and showing stays false, so a later show can try again.
            wm.addView(view, params);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        dismissListener = listener;
        showing = true;
    }

    public void hide() {
        if (!showing) return;
        showing = false;
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.removeView(view);
        }
        // showing is cleared first, and the listener is taken and nulled before it runs, so a
        // listener that calls show again starts a new session that is not overwritten here.
        PopupWindow.OnDismissListener listener = dismissListener;
        dismissListener = null;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public boolean isShowing() {
        return showing;
    }
}
