/*
 * Checks paging on the photo wall by dragging across its drawing view. Two blank 40x30 PNG files
 * are written to the cache directory and opened through FileManager.openPhotos, starting at index
 * 0. A positive dx drags right, toward the previous page, and a negative dx drags left, toward the
 * next one. Each drag checks the edge arrow on the side dragged from, and index reads the page
 * number back from the saved instance state. Drags past the first or the last page must leave the
 * index where it is.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentevio.smartclass.student.utils.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoWallActivityTest {
    /**
     * One Phone per test instance, closed after each test in tearDown.
     */
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void draggingPastAnEdgeSlidesTheArrowInAndPages() throws Exception {
        // Two pages are enough to reach both ends with the four drags below.
        String[] urls = new String[2];
        for (int i = 0; i < urls.length; i++) {
            File f = new File(phone.app.getCacheDir(), "page" + i + ".png");
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
            urls[i] = Uri.fromFile(f).toString();
        }
        FileManager.openPhotos(phone.app, urls, 0);
        // The width check below confirms the view has been laid out, since drag starts its touches
        // at the view's centre.
        phone.step(0);
        PhotoWallActivity wall = phone.find(PhotoWallActivity.class);
        View view = wall.findViewById(R.id.drawingView);
        assertTrue(view.getWidth() > 0);

        // Positive dx means a rightward drag, toward the previous page, so at index 0 the index
        // stays 0.
        drag(wall, view, 200); // the first page has none before it
        assertEquals(0, index(wall));
        drag(wall, view, -200);
        assertEquals(1, index(wall));
        drag(wall, view, -200); // nor the last one after it
        assertEquals(1, index(wall));
        drag(wall, view, 200);
        assertEquals(0, index(wall));
    }

    /** Drags across the view; halfway the arrow on the side dragged from has slid fully in. */
    private void drag(PhotoWallActivity wall, View view, float dx) {
        // The first MOVE covers half of dx and the second the full dx, so the arrow is checked at
        // the end of the move while the finger is still down.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        ViewGroup content = wall.findViewById(R.id.content);
        // A rightward drag checks the left arrow (child 2) and a leftward drag checks the right
        // arrow (child 3).
        View arrow = content.getChildAt(dx > 0 ? 2 : 3); // added on the first touch: left, then right
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) arrow.getLayoutParams();
        // A margin of 0 on its own side means the arrow has slid fully in.
        assertEquals(0, dx > 0 ? lp.leftMargin : lp.rightMargin);
        assertTrue(arrow.isActivated());
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
        // After ACTION_UP the arrow's margin must be minus its width, which puts it just outside
        // the content edge.
        assertEquals(-lp.width, dx > 0 ? lp.leftMargin : lp.rightMargin);
    }

    /**
     * Reads the current page from the Bundle the activity fills under ARG_IMAGE_INDEX, without
     * touching its fields.
     */
    private static int index(PhotoWallActivity wall) {
        Bundle state = new Bundle();
        wall.onSaveInstanceState(state);
        return state.getInt(PhotoWallActivity.ARG_IMAGE_INDEX);
    }
}
