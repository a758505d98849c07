/*
 * Shows an array of image URIs one at a time in a DrawingView with drawing turned off, and pages
 * between them with edge-drag gestures. On first creation the array and index come from the
 * launching Intent and are validated; across recreation they are kept through the saved state.
 * During a touch the view reports how far the user drags past each edge. The matching arrow slides
 * in from off-screen and becomes activated once fully visible. When the touch ends, an activated
 * arrow moves one image back or forward if that direction exists.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.common.utils.Util;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.OnDrawingStateListener;
import com.rentevio.drawing.model.DrawingPoint;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.drawing.util.Helper;

import java.util.List;

public class PhotoWallActivity extends AppCompatActivity implements OnDrawingStateListener {

    /**
     * Keys shared by the launching Intent extras and the saved-instance Bundle.
     */
    public static final String ARG_IMAGE_URLS  = "urls";
    public static final String ARG_IMAGE_INDEX = "index";

    /**
     * images is null when there is nothing to show, and imageIndex is then -1; otherwise
     * imageIndex is a valid position in images.
     */
    private       String[]      images;
    private       int           imageIndex;
    private       DrawingView   drawingView;
    /**
     * Arrows are created lazily on first use and added to the content frame.
     */
    private       ImageView     leftArrow;
    private       ImageView     rightArrow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(R.layout.fragment_drawing);

        drawingView = findViewById(R.id.drawingView);
        drawingView.setOnDrawingStateListener(this);
        // Drawing is disabled and the tools layer hidden, so the view serves for viewing and for
        // the gesture callbacks below.
        drawingView.setDrawingEnabled(false);

        FrameLayout toolsLayer = findViewById(R.id.toolsLayer);
        toolsLayer.setVisibility(View.GONE);

        // Restored values are used as saved, since they were validated before being stored; only
        // Intent data is checked.
        if (savedInstanceState != null) {
            images = savedInstanceState.getStringArray(ARG_IMAGE_URLS);
            imageIndex = savedInstanceState.getInt(ARG_IMAGE_INDEX, -1);
        } else {
            Intent data = getIntent();
            images = data.getStringArrayExtra(ARG_IMAGE_URLS);
            imageIndex = data.getIntExtra(ARG_IMAGE_INDEX, -1);
            // An absent or empty array clears the state. With a non-empty array, an out-of-range
            // index falls back to the first image, e.g. index 5 with 3 URLs becomes 0.
            if (images == null || images.length <= 0) {
                images = null;
                imageIndex = -1;
            } else {
                if (imageIndex < 0 || imageIndex >= images.length) {
                    imageIndex = 0;
                }
            }
        }
        if (images != null && imageIndex != -1) {
            drawingView.setImageURI(Uri.parse(images[imageIndex]));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(ARG_IMAGE_URLS, images);
        outState.putInt(ARG_IMAGE_INDEX, imageIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        drawingView.setOnDrawingStateListener(null);
    }

    private View getLeftArrow() {
        if (leftArrow == null) {
            // photo wall arrow size
            int size = Math.round(Helper.convertDpToPixels(48));
            int padding = Math.round(Helper.convertDpToPixels(8));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // A negative margin equal to the arrow size places it just outside the left edge until
            // onFadeLeftEdge pulls it in.
            layoutParams.leftMargin = -size;
            leftArrow = new ImageView(this);
            leftArrow.setBackgroundResource(R.drawable.bg_photo_wall_arrow);
            leftArrow.setImageDrawable(Util.getTintDrawable(this, R.mipmap.ic_photo_wall_arrow,
                    R.color.photo_wall_arrow));
            leftArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            leftArrow.setPadding(padding, padding, padding, padding);
            leftArrow.setLayoutParams(layoutParams);
            FrameLayout content = findViewById(R.id.content);
            content.addView(leftArrow);
        }
        return leftArrow;
    }

    private View getRightArrow() {
        if (rightArrow == null) {
            // photo wall arrow size
            int size = Math.round(Helper.convertDpToPixels(48));
            int padding = Math.round(Helper.convertDpToPixels(8));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layoutParams.rightMargin = -size;
            rightArrow = new ImageView(this);
            rightArrow.setBackgroundResource(R.drawable.bg_photo_wall_arrow);
            rightArrow.setImageDrawable(Util.getTintDrawable(this, R.mipmap.ic_photo_wall_arrow,
                    R.color.photo_wall_arrow));
            rightArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            rightArrow.setPadding(padding, padding, padding, padding);
            rightArrow.setLayoutParams(layoutParams);
            // The same arrow drawable is rotated 180 degrees to point the other way.
            rightArrow.setRotation(180);
            FrameLayout content = findViewById(R.id.content);
            content.addView(rightArrow);
        }
        return rightArrow;
    }

    /**
     * Paging back needs an image before the current one, and paging forward needs one after it.
     * With 3 images, index 2 allows only paging back.
     */
    private boolean enablePageUp() {
        return images != null && imageIndex > 0;
    }

    private boolean enablePageDown() {
        return images != null && imageIndex < images.length - 1;
    }

    /**
     * Callers check enablePageUp() or enablePageDown() first, so the index stays within 0 and
     * length - 1. The view is reset before each new URI is loaded.
     */
    private void pageUp() {
        drawingView.reset();
        drawingView.setImageURI(Uri.parse(images[--imageIndex]));
    }

    private void pageDown() {
        drawingView.reset();
        drawingView.setImageURI(Uri.parse(images[++imageIndex]));
    }

    private void setImages(String[] images, int index) {
        if (images == null || index < 0 || index >= images.length) {
            return;
        }
        this.images = images;
        this.imageIndex = index;
        drawingView.setImageURI(Uri.parse(this.images[this.imageIndex]));
    }


    @Override
    public void onTouchBegin() {
        // Visibility is decided again at the start of every touch, so an arrow with no page behind
        // it stays invisible even if dragged in.
        getLeftArrow().setVisibility(enablePageUp() ? View.VISIBLE : View.INVISIBLE);
        getRightArrow().setVisibility(enablePageDown() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onFadeLeftEdge(int fadeLength) {
        View leftArrow = getLeftArrow();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) leftArrow.getLayoutParams();
        // 箭头随拖动距离移入，完全显示时处于激活状态
        int margin = Math.min(fadeLength - layoutParams.width, 0);
        // With a 144 px arrow, a fade of 100 gives margin -44, leaving 44 px hidden and the arrow
        // not activated. Any fade of 144 or more clamps to 0 and activates it.
        layoutParams.leftMargin = margin;
        leftArrow.setActivated(margin == 0);
        leftArrow.setLayoutParams(layoutParams);
    }

    @Override
    public void onFadeRightEdge(int fadeLength) {
        View rightArrow = getRightArrow();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rightArrow.getLayoutParams();
        // Mirrors the left edge using rightMargin.
        int margin = Math.min(fadeLength - layoutParams.width, 0);
        layoutParams.rightMargin = margin;
        rightArrow.setActivated(margin == 0);
        rightArrow.setLayoutParams(layoutParams);
    }

    @Override
    public void onTransform(Matrix matrix) {

    }

    @Override
    public void onStepCreated(DrawingStep step) {
        // The step callbacks log the last point of the path, so they expect the path to hold at
        // least one point.
        List<DrawingPoint> points = step.getDrawingPath().getPoints();
        DrawingPoint p = points.get(points.size() - 1);
        Log.e("down " + step.getStep(), p.toString());
    }

    @Override
    public void onStepChanged(DrawingStep step) {
        List<DrawingPoint> points = step.getDrawingPath().getPoints();
        DrawingPoint p = points.get(points.size() - 1);
        Log.e("move " + step.getStep(), p.toString());
    }

    @Override
    public void onStepOver(DrawingStep step) {
        List<DrawingPoint> points = step.getDrawingPath().getPoints();
        DrawingPoint p = points.get(points.size() - 1);
        Log.e("up " + step.getStep(), p.toString());
    }

    @Override
    public void onStepCancelled(DrawingStep step) {
        List<DrawingPoint> points = step.getDrawingPath().getPoints();
        DrawingPoint p = points.get(points.size() - 1);
        // Only the step number is logged for a cancelled step.
        Log.e("cancelled " + step.getStep(), "----");
    }

    @Override
    public void onTouchEnd() {
        // The left arrow is checked first. Each arrow also needs a page in its direction, because
        // the fade callbacks set the activated state even on an invisible arrow.
        if (getLeftArrow().isActivated() && enablePageUp()) { // 文件向前翻页
            pageUp();
        } else if (getRightArrow().isActivated() && enablePageDown()) { // 文件向后翻页
            pageDown();
        }
    }
}
