/*
 * Custom view that shows one bitmap and, depending on setDrawingEnabled, either records finger
 * strokes over it or lets the user pan and pinch-zoom it. Its drawing matrix is baseMatrix, which
 * fits the image centred in the view, followed by userMatrix for the user's pan and zoom. Strokes
 * are stored in image coordinates through the inverse of that matrix, so they stay on the same
 * part of the image as it moves or scales. Network loads run on a worker thread, and their result
 * is dropped if a later load has started.
 */
package com.rentevio.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.rentevio.drawing.model.DrawingPoint;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.drawing.util.Helper;

import okhttp3.HttpUrl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片查看与画板。
 * 绘制模式：单指画笔画，回调 onStepCreated / onStepChanged / onStepOver。
 * 浏览模式：拖动、双指缩放图片（onTransform）；水平拖过图片边缘的距离通过 onFadeLeftEdge / onFadeRightEdge 报告，
 * 手指抬起时先回调 onTouchEnd，再把越界距离报告为 0。
 */
public class DrawingView extends View {
    private static final String TAG = "DrawingView";
    private static final float MAX_SCALE = 5f;
    /**
     * Cap on the longest edge of a decoded image; decode keeps doubling the sample size until the
     * image fits.
     */
    private static final int MAX_IMAGE_SIZE = 2048;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 图片居中适应视图 */
    private final Matrix baseMatrix = new Matrix();
    /** 用户的拖动与缩放 */
    private final Matrix userMatrix = new Matrix();
    /**
     * drawMatrix and inverse are reused buffers. currentMatrix overwrites drawMatrix on every
     * call, so anyone who keeps the result must copy it, as the onTransform call does.
     */
    private final Matrix drawMatrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final RectF bounds = new RectF();
    private final float[] point = new float[2];
    private final List<DrawingStep> steps = new ArrayList<>();
    private final int strokeColor = Color.RED;
    private final float strokeWidth = Helper.convertDpToPixels(4);

    private OnDrawingStateListener listener;
    private Bitmap image;
    /**
     * Raised by every setImageURI call; a download only applies its bitmap if loadId still equals
     * the id it started with.
     */
    private int loadId;
    private boolean drawingEnabled;
    private DrawingStep currentStep;
    private int stepCount;
    private float lastX;
    private float lastY;
    /**
     * Mean distance of the fingers from their centre; it is 0 with one finger, which turns scaling
     * off.
     */
    private float lastSpan;
    /** 水平越界距离：大于 0 为越过左边缘，小于 0 为越过右边缘 */
    private float fade;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnDrawingStateListener(OnDrawingStateListener listener) {
        this.listener = listener;
    }

    public void setDrawingEnabled(boolean enabled) {
        this.drawingEnabled = enabled;
    }

    /**
     * 加载图片：file（或无 scheme 的路径）与 content 直接读取，http/https 在后台线程下载；
     * 新的调用会作废尚未完成的下载。
     */
    public void setImageURI(final Uri uri) {
        final int id = ++loadId;
        // The old image is cleared at once, so the view stays blank while a download runs.
        setImage(null);
        if (uri == null) return;
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    HttpURLConnection conn = null;
                    try {
                        // HttpUrl.get throws IllegalArgumentException for text it cannot parse;
                        // the catch below handles that along with network errors.
                        conn = (HttpURLConnection) HttpUrl.get(uri.toString()).url().openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(30000);
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            bitmap = decode(readFully(conn.getInputStream()));
                        } else {
                            Log.w(TAG, "图片下载失败: " + conn.getResponseCode() + " " + uri);
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        Log.w(TAG, "图片下载失败: " + uri, e);
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                    final Bitmap result = bitmap;
                    // The bitmap is applied on the main thread because setImage changes view state
                    // and invalidates.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed download posts null, which clears the image, but only when
                            // no newer load has started.
                            if (id == loadId) setImage(result);
                        }
                    });
                }
            }, "DrawingView-load").start();
        } else {
            try {
                // Local files and content URIs are read and decoded on the calling thread. The
                // RuntimeException catch also covers failures such as a missing path or a resolver
                // security error.
                InputStream in = scheme == null || "file".equalsIgnoreCase(scheme)
                        ? new FileInputStream(uri.getPath())
                        : getContext().getContentResolver().openInputStream(uri);
                setImage(decode(readFully(in)));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "图片读取失败: " + uri, e);
            }
        }
    }

    /**
     * 清除所有笔画和拖动/缩放，图片保留
     */
    public void reset() {
        // Unlike setImage, loadId is left alone here, so a pending download still arrives after a
        // reset.
        steps.clear();
        currentStep = null;
        stepCount = 0;
        userMatrix.reset();
        fade = 0;
        invalidate();
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }

    /**
     * 解码并按 2 的幂缩小，使长边不超过 MAX_IMAGE_SIZE
     */
    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds pass fills outWidth and outHeight without allocating pixels. For a 5000x3000
        // image, 5000 and 2500 are still too large, so sample becomes 4 and the image decodes at
        // about 1250x750. Undecodable data leaves outWidth at -1, so sample stays 1 and the second
        // decode returns null.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private void setImage(Bitmap bitmap) {
        image = bitmap;
        // A new image starts unzoomed; strokes already in steps are kept.
        userMatrix.reset();
        updateBaseMatrix();
        invalidate();
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        // Before layout the size is 0, so the base matrix stays identity until onSizeChanged calls
        // this again.
        if (image != null && getWidth() > 0 && getHeight() > 0) {
            // CENTER scales to fit with the aspect ratio kept and centres the result; a 1000x500
            // image in a 500x500 view is scaled by 0.5 and shifted down by 125.
            baseMatrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
    }

    private Matrix currentMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies the user's pan and zoom after the fit, in view coordinates.
        drawMatrix.postConcat(userMatrix);
        return drawMatrix;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
        // Re-clamps the user's pan against the new size, so the image edges still obey keepInside.
        keepInside();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Strokes are drawn under the same matrix as the image because their points and widths are
        // in image units.
        canvas.concat(currentMatrix());
        if (image != null) {
            canvas.drawBitmap(image, 0, 0, bitmapPaint);
        }
        for (DrawingStep step : steps) {
            strokePaint.setColor(step.getColor());
            strokePaint.setStrokeWidth(step.getStrokeWidth());
            canvas.drawPath(step.getDrawingPath().getPath(), strokePaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // onTouchBegin fires for the first finger in both modes.
        if (action == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onTouchBegin();
        }
        if (drawingEnabled) {
            handleDrawing(event, action);
        } else {
            handleTransform(event, action);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // fade is cleared before onTouchEnd, and lastFade keeps the final value, so the side
            // that gets reset to 0 is the side that was open.
            float lastFade = fade;
            fade = 0;
            if (listener != null) {
                // 先让监听者根据越界状态翻页，再收回
                listener.onTouchEnd();
            }
            if (listener != null && lastFade > 0) {
                listener.onFadeLeftEdge(0);
            } else if (listener != null && lastFade < 0) {
                listener.onFadeRightEdge(0);
            }
        }
        // Always true, so the view receives the rest of the gesture in both modes.
        return true;
    }

    private void handleDrawing(MotionEvent event, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            // The width is divided by the current scale so that a stroke stored in image units
            // still shows strokeWidth screen pixels wide; at scale 2 a width of 8 px is stored as
            // 4.
            currentStep = new DrawingStep(++stepCount, strokeColor, strokeWidth / currentMatrix().mapRadius(1f));
            steps.add(currentStep);
            addPoint(event.getX(), event.getY());
            if (listener != null) listener.onStepCreated(currentStep);
        } else if (currentStep == null) {
            return;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Historical samples batched into one move event are added too, so fast strokes keep
            // all their points.
            for (int i = 0; i < event.getHistorySize(); i++) {
                addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            addPoint(event.getX(), event.getY());
            if (listener != null) listener.onStepChanged(currentStep);
        } else if (action == MotionEvent.ACTION_UP) {
            addPoint(event.getX(), event.getY());
            if (listener != null) listener.onStepOver(currentStep);
            currentStep = null;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // The cancelled stroke is removed and its number given back, so the next stroke reuses
            // that number.
            steps.remove(currentStep);
            stepCount--;
            if (listener != null) listener.onStepCancelled(currentStep);
            currentStep = null;
        }
        // Every event redraws, including pointer actions that add nothing to the stroke.
        invalidate();
    }

    /**
     * 视图坐标换算为图片坐标后加入当前笔画
     */
    private void addPoint(float x, float y) {
        point[0] = x;
        point[1] = y;
        // The inverse maps view points to image points: with scale 2 and offset (100, 0), the view
        // point (300, 50) becomes (100, 25).
        currentMatrix().invert(inverse);
        inverse.mapPoints(point);
        currentStep.getDrawingPath().add(new DrawingPoint(point[0], point[1]));
    }

    private void handleTransform(MotionEvent event, int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A finger going down resets the centre and span, so the next move starts from
                // them without a jump.
                trackFocus(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifting finger is skipped, so the centre of the remaining fingers becomes
                // the base for the next move.
                trackFocus(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                float oldX = lastX;
                float oldY = lastY;
                float oldSpan = lastSpan;
                trackFocus(event, -1);
                float prevFade = fade;
                // Without an image every horizontal move goes into fade and nothing is redrawn.
                if (image == null) {
                    fade += lastX - oldX;
                } else {
                    if (oldSpan > 0 && lastSpan > 0) {
                        // mapRadius(1) reads the current user zoom, and the target is clamped to
                        // between 1 and MAX_SCALE. At zoom 2, a span growing from 100 to 150 gives
                        // 3, applied as a further x1.5 around the finger centre.
                        float scale = userMatrix.mapRadius(1f);
                        float target = Math.max(1f, Math.min(MAX_SCALE, scale * lastSpan / oldSpan));
                        userMatrix.postScale(target / scale, target / scale, lastX, lastY);
                    }
                    float dx = lastX - oldX;
                    // 先抵消已有的越界距离，剩余部分才移动图片
                    if (fade != 0) {
                        float f = fade + dx;
                        // With fade 30, dx -10 leaves fade at 20 and the image still; dx -50
                        // clears fade and moves the image by -20.
                        boolean sameSide = fade > 0 ? f >= 0 : f <= 0;
                        fade = sameSide ? f : 0;
                        dx = sameSide ? 0 : f;
                    }
                    userMatrix.postTranslate(dx, lastY - oldY);
                    float cx = keepInside();
                    if (event.getPointerCount() == 1) {
                        // 被边缘挡回的水平距离记为越界距离
                        fade -= cx;
                        // Leftovers that would round to 0 are dropped, so tiny clamp jitter
                        // reports no edge.
                        if (Math.abs(fade) < 0.5f) fade = 0;
                    }
                    // The listener gets a copy because drawMatrix is overwritten on the next call.
                    if (listener != null) listener.onTransform(new Matrix(currentMatrix()));
                    invalidate();
                }
                reportFade(prevFade);
                break;
        }
    }

    private void reportFade(float prevFade) {
        // Reports only when fade changed, and to each side that is open or was open; a switch from
        // left to right sends 0 to the left side and the new value to the right.
        if (listener == null || fade == prevFade) return;
        if (fade > 0 || prevFade > 0) listener.onFadeLeftEdge(Math.round(Math.max(fade, 0)));
        if (fade < 0 || prevFade < 0) listener.onFadeRightEdge(Math.round(Math.max(-fade, 0)));
    }

    /**
     * 记录手指的中心点和平均间距，skip 为正在抬起的手指
     */
    private void trackFocus(MotionEvent event, int skip) {
        float sx = 0, sy = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            sx += event.getX(i);
            sy += event.getY(i);
            n++;
        }
        // n is 0 only when the single pointer is the one being skipped; the previous centre and
        // span are kept then.
        if (n == 0) return;
        lastX = sx / n;
        lastY = sy / n;
        float span = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            span += (float) Math.hypot(event.getX(i) - lastX, event.getY(i) - lastY);
        }
        // For example, two fingers 200 px apart give a span of 100.
        lastSpan = n > 1 ? span / n : 0;
    }

    /**
     * 图片小于视图时居中，否则不让边缘离开视图；返回水平修正量
     */
    private float keepInside() {
        if (image == null) return 0;
        bounds.set(0, 0, image.getWidth(), image.getHeight());
        currentMatrix().mapRect(bounds);
        float cx = correction(bounds.left, bounds.right, getWidth());
        float cy = correction(bounds.top, bounds.bottom, getHeight());
        // The vertical correction is applied as well, but only the horizontal one is returned for
        // fade tracking.
        userMatrix.postTranslate(cx, cy);
        return cx;
    }

    private static float correction(float start, float end, int size) {
        // Content no larger than the view is centred: start 10, end 210 and size 300 give (300 -
        // 200) / 2 - 10 = 40, which moves it to 50..250. Larger content is pulled back so that no
        // gap shows at either edge.
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
