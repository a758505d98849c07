/*
 * Returns the full physical screen size in pixels, system bars included. When no window service is
 * available it falls back to the resource display metrics, which may leave those bars out.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * 设备屏幕信息
 */
public final class Device {

    private Device() {
    }

    /**
     * 屏幕实际像素尺寸（含状态栏和导航栏）
     */
    public static Point getDisplayRealSize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealSize(size);
        } else {
            size.set(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);
        }
        return size;
    }
}
