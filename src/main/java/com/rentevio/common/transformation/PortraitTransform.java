/*
 * Glide bitmap transformation that centre-crops the source to a square whose side is the smaller
 * of the requested width and height and copies it into a pooled ARGB_8888 bitmap. It then draws a
 * mask drawable over that bitmap. With DST_IN it keeps only the pixels where the mask is opaque;
 * with invert set it uses DST_OUT and cuts those pixels away. equals, hashCode and
 * updateDiskCacheKey all depend on maskRes and invert, so Glide's memory and disk caches treat two
 * instances with the same mask and mode as the same transformation.
 */
package com.rentevio.common.transformation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 头像变换：居中裁剪为正方形，再用遮罩图片的不透明区域保留头像（DST_IN）；
 * invert 为 true 时反过来，去掉遮罩覆盖的部分（DST_OUT）。
 */
public class PortraitTransform extends BitmapTransformation {
    private static final String ID = "com.rentevio.common.transformation.PortraitTransform";
    /**
     * These fixed bytes start every disk cache key, so keys from this class cannot collide with
     * another transformation that hashes the same numbers.
     */
    private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);

    private final Context context;
    private final int maskRes;
    private final boolean invert;

    public PortraitTransform(Context context, int maskRes, boolean invert) {
        // The application context is stored instead of the passed one, so a transformation kept by
        // Glide does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.maskRes = maskRes;
        this.invert = invert;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // For example, outWidth 200 and outHeight 120 give a 120x120 result.
        int size = Math.min(outWidth, outHeight);
        Bitmap square = TransformationUtils.centerCrop(pool, toTransform, size, size);

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(square, 0, 0, null);
        // centerCrop may return the input itself when no crop is needed; only a separate
        // intermediate bitmap is given back to the pool, because the input is not this method's to
        // recycle.
        if (square != toTransform) {
            pool.put(square);
        }

        Drawable mask = ContextCompat.getDrawable(context, maskRes);
        if (mask != null) {
            Bitmap maskBitmap = pool.get(size, size, Bitmap.Config.ARGB_8888);
            // Pooled bitmaps can still hold old pixels, so the mask bitmap is cleared to
            // transparent before the drawable is drawn into it.
            maskBitmap.eraseColor(0);
            mask.setBounds(0, 0, size, size);
            mask.draw(new Canvas(maskBitmap));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps the photo where the mask's alpha is high; DST_OUT keeps it where the
            // mask's alpha is low.
            paint.setXfermode(new PorterDuffXfermode(invert ? PorterDuff.Mode.DST_OUT : PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
            pool.put(maskBitmap);
        }
        // Detaches the result from the canvas before it is handed back to Glide.
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PortraitTransform)) return false;
        PortraitTransform other = (PortraitTransform) o;
        // context is left out of the comparison, which keeps equals consistent with hashCode and
        // the disk cache key.
        return maskRes == other.maskRes && invert == other.invert;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + maskRes * 2 + (invert ? 1 : 0);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // Five bytes: four for the mask resource id and one for the invert flag.
        messageDigest.update(ByteBuffer.allocate(5).putInt(maskRes).put((byte) (invert ? 1 : 0)).array());
    }
}
