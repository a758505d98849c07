/*
 * Immutable coordinate pair for one point of a stroke.
 */
package com.rentevio.drawing.model;

import java.util.Locale;

/**
 * 笔画上的一个点（图片坐标，没有图片时为视图坐标）
 */
public class DrawingPoint {
    private final float x;
    private final float y;

    public DrawingPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, giving for
     * example (12.0, 3.5).
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "(%.1f, %.1f)", x, y);
    }
}
