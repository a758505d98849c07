/*
 * Describes one stroke: its number, color and width are fixed at construction. The DrawingPath is
 * created with the step and never reassigned, but it stays mutable, so points can still be
 * appended later.
 */
package com.rentevio.drawing.model;

/**
 * 一笔绘制：序号、颜色、线宽和路径
 */
public class DrawingStep {
    private final int step;
    private final int color;
    private final float strokeWidth;
    private final DrawingPath drawingPath = new DrawingPath();

    public DrawingStep(int step, int color, float strokeWidth) {
        this.step = step;
        this.color = color;
        this.strokeWidth = strokeWidth;
    }

    /** 从 1 开始的笔画序号 */
    public int getStep() {
        return step;
    }

    public int getColor() {
        return color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public DrawingPath getDrawingPath() {
        return drawingPath;
    }
}
