/*
 * Shows one image of a list at a time in a DrawingView with drawing turned off, and pages through
 * the list with an edge drag. The list and index come from saved state first, then from arguments,
 * else none. While a touch lasts, the view reports how far it has reached into an edge, and the
 * matching arrow slides in by that much. An arrow that is fully in becomes activated, and when the
 * touch ends it pages that way if the index allows.
 */
package com.rentevio.smartclass.student;

import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.OnDrawingStateListener;
import com.rentevio.drawing.model.DrawingStep;

public class ImageBrowserFragment extends BaseFragment implements OnDrawingStateListener {
    public static final String ARG_IMAGE_URLS = "urls";
    public static final String ARG_IMAGE_INDEX = "index";

    private DrawingView drawingView;
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * Set only together with a valid index; stays null when none was given.
     */
    private String[] images;
    /**
     * -1 means nothing is shown. Paging keeps it within 0 to images.length - 1.
     */
    private int imageIndex;

    public ImageBrowserFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rentevio__fragment_image_browser, container, false);
        drawingView = view.findViewById(R.id.drawingView);
        drawingView.setDrawingEnabled(false);
        drawingView.setOnDrawingStateListener(this);
        leftArrow = view.findViewById(R.id.leftArrow);
        rightArrow = view.findViewById(R.id.rightArrow);
        Bundle args = getArguments();
        // Saved state wins so that a recreated view shows the image the user paged to, not the one
        // first passed in.
        if (savedInstanceState != null) {
            images = savedInstanceState.getStringArray(ARG_IMAGE_URLS);
            imageIndex = savedInstanceState.getInt(ARG_IMAGE_INDEX, -1);
        } else if (args != null) {
            images = args.getStringArray(ARG_IMAGE_URLS);
            imageIndex = args.getInt(ARG_IMAGE_INDEX, -1);
        } else {
            images = null;
            imageIndex = -1;
        }
        // An out-of-range or missing index leaves the view empty.
        if (images != null && imageIndex >= 0 && imageIndex < images.length) {
            drawingView.setImageURI(Uri.parse(images[imageIndex]));
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(ARG_IMAGE_URLS, images);
        outState.putInt(ARG_IMAGE_INDEX, imageIndex);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        drawingView.setOnDrawingStateListener(null);
    }

    /**
     * Fails loudly when used before onCreateView has found the arrow.
     */
    private View getLeftArrow() {
        if (leftArrow != null) {
            return leftArrow;
        }
        throw new RuntimeException("leftArrow is null");
    }

    private View getRightArrow() {
        if (rightArrow != null) {
            return rightArrow;
        }
        throw new RuntimeException("rightArrow is null");
    }

    /**
     * With 3 images, index 0 allows only paging down and index 2 only paging up.
     */
    private boolean enablePageUp() {
        return images != null && imageIndex > 0;
    }

    private boolean enablePageDown() {
        return images != null && imageIndex < images.length - 1;
    }

    /**
     * Callers check enablePageUp first, so the pre-decrement never goes below 0.
     */
    private void pageUp() {
        drawingView.reset();
        drawingView.setImageURI(Uri.parse(images[--imageIndex]));
    }

    /**
     * Callers check enablePageDown first, so the pre-increment never passes the last image.
     */
    private void pageDown() {
        drawingView.reset();
        drawingView.setImageURI(Uri.parse(images[++imageIndex]));
    }

    /**
     * An invalid index is ignored, keeping the current list and image.
     */
    private void setImages(String[] images, int index) {
        if (images != null && index >= 0 && index < images.length) {
            this.images = images;
            imageIndex = index;
            drawingView.setImageURI(Uri.parse(images[imageIndex]));
        }
    }

    /**
     * Arrows are shown only in directions where paging is possible, so a drag toward an end has
     * nothing to slide in.
     */
    @Override
    public void onTouchBegin() {
        getLeftArrow().setVisibility(enablePageUp() ? View.VISIBLE : View.INVISIBLE);
        getRightArrow().setVisibility(enablePageDown() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onTransform(Matrix matrix) {

    }

    @Override
    public void onStepCreated(DrawingStep step) {

    }

    @Override
    public void onStepChanged(DrawingStep step) {

    }

    @Override
    public void onStepOver(DrawingStep step) {

    }

    @Override
    public void onStepCancelled(DrawingStep step) {

    }

    /**
     * If both arrows are activated, the left one wins.
     */
    @Override
    public void onTouchEnd() {
        if (getLeftArrow().isActivated() && enablePageUp()) {
            pageUp();
        } else if (getRightArrow().isActivated() && enablePageDown()) {
            pageDown();
        }
    }

    /**
     * The margin is min(length - width, 0). For a 48-wide arrow, length 20 gives -28, so it is
     * partly off-screen. Length 48 or more gives 0: the arrow is fully in and activated, so
     * onTouchEnd pages up.
     */
    @Override
    public void onFadeLeftEdge(int length) {
        View view = getLeftArrow();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = Math.min(length - lp.width, 0);
        view.setActivated(lp.leftMargin == 0);
        view.setLayoutParams(lp);
    }

    /**
     * Mirrors the left edge on the right margin; once fully in, the arrow is activated and
     * onTouchEnd pages down.
     */
    @Override
    public void onFadeRightEdge(int length) {
        View view = getRightArrow();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.rightMargin = Math.min(length - lp.width, 0);
        view.setActivated(lp.rightMargin == 0);
        view.setLayoutParams(lp);
    }
}
