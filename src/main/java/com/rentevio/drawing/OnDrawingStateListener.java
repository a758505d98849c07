/*
 * Defines the callbacks a drawing view sends about gesture start and end, edge drag distances,
 * image transform changes in browse mode, and each drawing step being created, changed, finished
 * or cancelled.
 */
package com.rentevio.drawing;

import android.graphics.Matrix;

import com.rentevio.drawing.model.DrawingStep;

/**
 * DrawingView 的触摸与绘制回调（都在主线程）
 */
public interface OnDrawingStateListener {
    /** 一次手势开始（第一根手指按下） */
    void onTouchBegin();

    /** 一次手势结束（最后一根手指抬起或取消） */
    void onTouchEnd();

    /** 浏览模式下向右拖过图片左边缘的距离（像素），回到 0 表示收回 */
    void onFadeLeftEdge(int length);

    /** 浏览模式下向左拖过图片右边缘的距离（像素），回到 0 表示收回 */
    void onFadeRightEdge(int length);

    /** 浏览模式下图片的变换矩阵改变 */
    void onTransform(Matrix matrix);

    void onStepCreated(DrawingStep step);

    void onStepChanged(DrawingStep step);

    void onStepOver(DrawingStep step);

    void onStepCancelled(DrawingStep step);
}
