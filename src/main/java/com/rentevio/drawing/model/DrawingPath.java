/*
 * Keeps a stroke's points together with an android Path, and each add extends both so the path
 * never has to be rebuilt from the list.
 */
package com.rentevio.drawing.model;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条笔画的点序列及其路径
 */
public class DrawingPath {
    private final List<DrawingPoint> points = new ArrayList<>();
    private final Path path = new Path();

    public void add(DrawingPoint point) {
        if (points.isEmpty()) {
            path.moveTo(point.getX(), point.getY());
            // 单击也画出一个点
            path.lineTo(point.getX() + 0.1f, point.getY());
        } else {
            path.lineTo(point.getX(), point.getY());
        }
        points.add(point);
    }

    /**
     * Returns the live list rather than a copy, so adding to it directly skips the Path and leaves
     * the two out of step.
     */
    public List<DrawingPoint> getPoints() {
        return points;
    }

    public Path getPath() {
        return path;
    }
}
